package com.meltevia.taptip.ui.view;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

/**
 * Package-private listener with the same layout-type detection as RecyclerScrollListener; it does
 * not implement ScrollEdgeListener, and nothing in this class calls its abstract callbacks.
 */
abstract class PagingScrollListener extends RecyclerView.OnScrollListener{
    /**
     * Enum representing the different layout types the RecyclerView can have:
     * LinearLayout,GridLayout and StaggeredGridLayoutManager
     */
    public enum LayoutType {
        LINEAR, GRID, STAGGERED_GRID
    }

    /**
     * The way the layout of the RecyclerView is displayed.
     */
    protected LayoutType layoutType;
    /**
     * The minimum value for the dy to 'count' as a scroll event.
     */
    private int threshold ;
    private int lastVisiblePosition;
    private int spanCount;

    PagingScrollListener() {
        // Default threshold of 4 px for counting dy as movement.
        this.threshold = 4;
    }

    private int lastPosition;

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // set current layout type
        if (layoutType == null) {
            if (layoutManager instanceof LinearLayoutManager) {
                layoutType = LayoutType.LINEAR;
            } else if (layoutManager instanceof GridLayoutManager) {
                layoutType = LayoutType.GRID;
            } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                layoutType = LayoutType.STAGGERED_GRID;
            } else {
                throw new RuntimeException(
                        "Unsupported LayoutManager used. Valid ones are LinearLayoutManager, GridLayoutManager and StaggeredGridLayoutManager");
            }
        }
        if (layoutManager instanceof LinearLayoutManager) {
            lastVisiblePosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        }
        if (layoutManager instanceof GridLayoutManager) {
            spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
        }
        if (Math.abs(dy) > threshold) {
            if (dy > 0) {

            }
        }
    }

    /**
     * Called when the end has been reached
     */
    abstract void onReachEnd();

    /**
     * Callend when the start has been reached
     */
    abstract void onReachStart();

    /**
     * Not called from this class.
     */
    abstract void onScrollIdle();

    /**
     * dy must exceed this in absolute value to count as movement.
     */
    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }


}
