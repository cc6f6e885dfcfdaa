/*
 * Turns AbsListView scroll callbacks into four abstract events for subclasses. onScroll records
 * the first child's y, the visible range and whether the list is at its top, and calls
 * onAtTopChanged and onScrollDirectionChanged each time. onScrollStateChanged waits for the list
 * to settle after a touch scroll or fling. It then compares that y with the one saved at the last
 * settle to choose between onReachBottom and onReachTop.
 */
package com.meltevia.taptip.ui.view;

import android.widget.AbsListView;

public abstract class ScrollStateListener implements AbsListView.OnScrollListener {
    private boolean atTop = true;
    private boolean scrolling = false;
    /**
     * Set by either moving state and cleared at idle, so the edge check runs once per settled
     * gesture.
     */
    private boolean wasScrolling = false;
    private int unusedCount = 0;
    private int firstVisibleItem = 0;
    private int visibleItemCount = 0;
    private int totalItemCount = 0;
    private float lastScrollY = 0;
    private float currentY = 0;

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case SCROLL_STATE_IDLE:
                scrolling = false;
                if (wasScrolling) {
                    // Only the first child's y is compared: a drop from -20 to -90 means the
                    // content moved up, so a bottom check follows; a zero change raises nothing.
                    if (currentY - lastScrollY < 0) {
                        if ((firstVisibleItem + visibleItemCount == totalItemCount) & (totalItemCount > 0)) {
                            // reach bottom
                            onReachBottom();
                        }
                    } else if (currentY - lastScrollY > 0) {
                        if (firstVisibleItem == 0) {
                            // reach top
                            onReachTop();
                        }
                    }
                    wasScrolling = false;
                    lastScrollY = currentY;
                }
                break;
            case SCROLL_STATE_FLING:
                scrolling = true;
                wasScrolling = true;
                break;
            case SCROLL_STATE_TOUCH_SCROLL:
                scrolling = true;
                wasScrolling = true;
                break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (view.getChildAt(0) != null) {
            currentY = view.getChildAt(0).getY();
        }

        // True while the first child's top sits at or below the list top.
        if (currentY >= 0) {
            atTop = true;
        } else {
            atTop = false;
        }
        // just if at the top
        onAtTopChanged(atTop);

        this.firstVisibleItem = firstVisibleItem;
        this.visibleItemCount = visibleItemCount;
        this.totalItemCount = totalItemCount;

        if (firstVisibleItem > 0) {
            onScrollDirectionChanged(true);
        } else {
            onScrollDirectionChanged(false);
        }
    }

    protected abstract void onScrollDirectionChanged(boolean down);

    protected abstract void onReachTop();

    protected abstract void onReachBottom();

    protected abstract void onAtTopChanged(boolean atTop);

}
