/*
 * Generic listener for one result: success with data, an error message, then completion.
 */
package com.meltevia.taptip.v2.api2;

public interface ResultListener<T> {
    void onComplete();
    void onSuccess(T data);
    void onError(String msg);
}
