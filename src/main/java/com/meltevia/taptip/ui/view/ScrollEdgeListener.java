package com.meltevia.taptip.ui.view;

/**
 * Edge callbacks; RecyclerScrollListener gives all three empty defaults.
 */
public interface ScrollEdgeListener {
    /**
     * called when we reach the end of the RecyclerView
     */
    void onReachEnd();

    /**
     * called when we reach the start of the RecyclerView
     */
    void onReachStart();

    void onScrollIdle();
}
