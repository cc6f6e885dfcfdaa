/*
 * Pair of calls for showing and hiding a loading indicator.
 */
package com.meltevia.taptip.v2.api2;

/**
 * 加载时视图
 */

public interface LoadingView {
    void showLoading();
    void hideLoading();
}
