/*
 * Extends ListView to report pulls, swipes and edge hits to one ScrollListener, acting as its own
 * touch and scroll listener. onScroll records the first child's y, whether the list is at its top
 * (atTop) and the visible range. onTouch uses atTop to raise onPullDown and onReachTop for
 * downward drags. onScrollStateChanged, once scrolling settles, compares the position with the
 * last settled one to raise onReachBottom or onReachTop. Each callback is skipped while no
 * listener is set.
 */
package com.meltevia.taptip.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

public class MyListView extends ListView implements View.OnTouchListener, AbsListView.OnScrollListener {

    float downX = 0;
    float upX = 0;
    float downY = 0;
    float upY = 0;
    private boolean atTop = true;
    private boolean scrolling = false;
    private int firstVisibleItem = 0;
    private int visibleItemCount = 0;
    private int totalItemCount = 0;
    private float lastScrollY = 0;
    private float currentY = 0;
    /** The first visible item when lastScrollY was taken; y values compare only within one item. */
    private int lastFirstVisibleItem = 0;

    private ScrollListener listener;

    public ScrollListener getListener() {
        return listener;
    }

    public void setListener(ScrollListener listener) {
        this.listener = listener;
    }

    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        registerListeners();
    }

    /**
     * A later call to setOnScrollListener or setOnTouchListener would replace this view as
     * listener and stop its callbacks.
     */
    private void registerListeners() {
        setOnScrollListener(this);
        setOnTouchListener(this);
    }

    public boolean onTouch(View v, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        }
        if(event.getAction() == MotionEvent.ACTION_MOVE) {
            float x = event.getX();
            float y = event.getY();
            // A move more than 100 px below the down point counts as a pull, e.g. down at 200 and
            // a move to 320 gives 120.
            if(atTop) {
                if(y - downY > 100) {
                    if(listener != null)
                        listener.onPullDown(x, y);
                }
            } else {
                // Away from the top, every move is reported through onTouchEnd with the current
                // position.
                if(listener != null)
                    listener.onTouchEnd(x, y);
            }
        }
        if(event.getAction() == MotionEvent.ACTION_UP) {
            upX = event.getX();
            upY = event.getY();

            if(listener != null)
                listener.onTouchEnd(upX, upY);

            // Only the first matching branch runs, so a lift 400 px below the down point counts as
            // a downward swipe and calls onReachTop when atTop.
            if(downY - upY > 150) {
                // swipe up
            } else if(upY - downY > 350) {
                // swipe down
                if(atTop) {
                    if(listener != null)
                        listener.onReachTop();
                }
            } else if(downX - upX > 150) {
                // right to left

            } else if(upX - downX > 150) {
                // left to right

            }
        }

        // The list's own touch handling runs through this call, so scrolling still works, and its
        // result goes back to touch dispatch.
        return v.onTouchEvent(event);
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch(scrollState) {
            case SCROLL_STATE_FLING:
                scrolling = true;
                break;
            case SCROLL_STATE_IDLE:
                // Runs once per gesture, on IDLE after a fling or touch scroll; the stored item
                // and y then become the base for the next one.
                if(scrolling) {
                    // Direction comes from the first visible item's change since the last gesture
                    // ended, or, for the same item, from its y change; a negative delta means the
                    // content moved up, toward the end.
                    if(firstVisibleItem > lastFirstVisibleItem
                            || (firstVisibleItem == lastFirstVisibleItem && currentY - lastScrollY < 0)) {
                        // The end is on screen when, e.g., items 5 to 12 are shown: 5 + 8 == 13
                        // items in all.
                        if((firstVisibleItem + visibleItemCount == totalItemCount) & (totalItemCount > 0)) {
                            // reach bottom
                            if(listener != null)
                                listener.onReachBottom();
                        }
                    } else if(firstVisibleItem < lastFirstVisibleItem || currentY - lastScrollY > 0) {
                        if(firstVisibleItem == 0) {
                            // reach top
                            if(listener != null)
                                listener.onReachTop();
                        }
                    }
                    scrolling = false;
                    lastScrollY = currentY;
                    lastFirstVisibleItem = firstVisibleItem;
                }
                break;
            case SCROLL_STATE_TOUCH_SCROLL:
                scrolling = true;
                break;
        }
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {

        // With no children, currentY keeps its last value.
        if(view.getChildAt(0) != null)
            currentY = view.getChildAt(0).getY();

        if (currentY >= 0) {
            atTop = true;
        } else {
            atTop = false;
        }

        this.firstVisibleItem = firstVisibleItem;
        this.visibleItemCount = visibleItemCount;
        this.totalItemCount = totalItemCount;

        // Reports true whenever the first row has left the screen and false otherwise, on every
        // scroll callback, not only when the value changes.
        if(firstVisibleItem > 0) {
            if(listener != null)
                listener.onScrollDirectionChanged(true);
        } else {
            if(listener != null)
                listener.onScrollDirectionChanged(false);
        }
    }

    public interface ScrollListener {
        void onScrollDirectionChanged(boolean down);
        void onReachTop();
        void onReachBottom();
        void onPullDown(float x, float y);
        void onTouchEnd(float x, float y);
    }
}
