package com.meltevia.taptip.v2.fragments;

/**
 * A list fragment that PostAdapter3 asks for the next page when its last row is bound.
 */
public interface PagedFragment {

    void onPositionChanged(int page);
}
