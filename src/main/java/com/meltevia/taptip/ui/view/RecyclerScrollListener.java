package com.meltevia.taptip.ui.view;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

/**
 * RecyclerView scroll listener for edge detection; all ScrollEdgeListener callbacks default to
 * no-ops.
 */
public abstract class RecyclerScrollListener extends RecyclerView.OnScrollListener implements ScrollEdgeListener {

    /**
     * Enum representing the different layout types the RecyclerView can have:
     * LinearLayout,GridLayout and StaggeredGridLayoutManager
     */
    public enum LayoutType {
        LINEAR, GRID, STAGGERED_GRID
    }

    private String tag;

    /**
     * The way the layout of the RecyclerView is displayed.
     */
    protected LayoutType layoutType;

    /**
     * The scrolling state of the RecyclerView.
     */
    private int scrollState;
    /**
     * The minimum value for the dy to 'count' as a scroll event.
     */
    private int threshold;
    private int lastVisiblePosition;
    private int spanCount;
    private int[] lastPositions;
    /**
     * Boolean representing if the RecyclerView is being scrolled in the downward
     * direction.
     */
    private boolean scrollingDown;

    public RecyclerScrollListener() {
        this.tag = getClass().getSimpleName();
        this.scrollState = RecyclerView.SCROLL_STATE_IDLE;
        // With a threshold of 4 px, a dy of 4 or less leaves the previous direction in place.
        this.threshold = 4;
    }

    @Override
    public void onReachEnd() {
    }

    @Override
    public void onReachStart() {
    }

    @Override
    public void onScrollIdle() {
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        if (Math.abs(dy) > threshold) {
            // Small movements do not flip the direction, so it reflects the last scroll step
            // larger than the threshold.
            scrollingDown = dy > 0;
        }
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
                // Any other layout manager throws on the first scroll.
                throw new RuntimeException(
                        "Unsupported LayoutManager used. Valid ones are LinearLayoutManager, GridLayoutManager and StaggeredGridLayoutManager");
            }
        }
        if (layoutManager instanceof GridLayoutManager) {
            spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
        }
        switch (layoutType) {
            case LINEAR:
                lastVisiblePosition = ((LinearLayoutManager) layoutManager)
                        .findLastVisibleItemPosition();
                break;
            case GRID:
                lastVisiblePosition = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
                break;
            case STAGGERED_GRID:
                StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) layoutManager;
                // Allocated once on the first staggered scroll and reused afterwards.
                if (lastPositions == null)
                    lastPositions = new int[staggeredGridLayoutManager.getSpanCount()];
                staggeredGridLayoutManager.findLastVisibleItemPositions(lastPositions);
                lastVisiblePosition = findMaxPosition(lastPositions);
                break;
        }
    }



    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        scrollState = newState;
        // Only if the user has stopped scrolling the event should be called
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        int totalPositionCount = layoutManager.getChildCount();
        int lastPosition = layoutManager.getItemCount();
        // A positive dy moves toward the end. scrollingDown is false until a large enough dy
        // arrives, so before that only the start branch can fire. The first row shows when the
        // last visible position is below the number of attached children.
        if (!scrollingDown) {
            if (totalPositionCount > 0
                    && scrollState == RecyclerView.SCROLL_STATE_IDLE
                    && lastVisiblePosition < totalPositionCount) {
                onReachStart();
            }
        } else {
            if (totalPositionCount > 0
                    && scrollState == RecyclerView.SCROLL_STATE_IDLE
                    && lastVisiblePosition >= --lastPosition) {
                onReachEnd();
            }
        }
    }

    // 获取最大的position
    private int findMaxPosition(int[] positions) {
        // Requires a non-empty array; positions[0] throws on length zero.
        int max = positions[0];
        for (int value : positions) {
            max = value > max ? value : max;
        }
        return max;
    }

    /**
     * dy must exceed this in absolute value to change direction; a negative value lets every dy,
     * even 0, count.
     */
    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }
}
