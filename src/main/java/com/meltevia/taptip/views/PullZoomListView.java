/*
 * A ListView with a full-width image header that stretches when the list is pulled down at its top
 * and springs back on release. init builds the header and installs an internal scroll listener.
 * onTouchEvent grows the header's height on downward moves while it is fully shown. onPullRelease
 * animates it back, first telling the PullListener when the stretch went past the trigger ratio.
 * The internal listener shifts the header image for a parallax effect while the header is partly
 * scrolled off, and it forwards every scroll callback to the listener given to
 * setOnScrollListener.
 */
package com.meltevia.taptip.views;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.zhy.android.percent.support.PercentRelativeLayout;

public class PullZoomListView extends ListView {

    public interface PullListener {
        void onPull();
    }

    /**
     * Header height may grow to at most twice its resting height; a release above 1.2 times counts
     * as a pull.
     */
    private final float maxZoom = 2;
    private final float triggerRatio = 1.2f;
    private ImageView headerImage;
    private PercentRelativeLayout headerLayout;
    private int headerHeight;
    private int touchSlop;
    private PullListener pullListener;
    private int screenHeight;
    private int screenWidth;

    protected int activePointerId = INVALID_POINTER;
    private OnScrollListener userScrollListener;
    private static final int INVALID_POINTER = -1;
    private float downX;
    private float downY;
    /**
     * zoomRatio is the last applied stretch, clamped to [1, 2]; pullRatio is the unclamped stretch
     * that the drag builds up.
     */
    private float zoomRatio;
    private float pullRatio;

    public PullZoomListView(Context context) {
        super(context);
        init(context);
    }

    public PullZoomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PullZoomListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(ViewConfiguration.get(context));

        headerLayout = new PercentRelativeLayout(context);
        // The context must be an Activity, or the cast below throws ClassCastException.
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;
        // Resting header height is 1.3 times a 16:9 box at screen width; a 1080 px wide screen
        // gives 1080 * 9 / 16 * 1.3 = 789 px.
        headerHeight = (int) (screenWidth * 9f / 16f * 1.3f);
        AbsListView.LayoutParams headerParams = new AbsListView.LayoutParams(
                screenWidth, headerHeight);
        headerLayout.setLayoutParams(headerParams);

        headerImage = new ImageView(context);
        ViewGroup.MarginLayoutParams imageParams = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        headerImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        headerImage.setLayoutParams(imageParams);
        headerLayout.addView(headerImage);

        this.addHeaderView(headerLayout);
        // The internal listener goes through super, because the override below only stores the
        // caller's listener for forwarding.
        super.setOnScrollListener(new ParallaxScrollListener());
    }

    private boolean cancelPending;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction() & MotionEventCompat.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                final int index = MotionEventCompat.getActionIndex(ev);

                activePointerId = MotionEventCompat.getPointerId(ev, index);

                if (activePointerId == -1) {
                    break;
                }
                downX = MotionEventCompat.getX(ev, index);
                downY = MotionEventCompat.getY(ev, index);
                onTouchDown();
                // Integer division, so pullRatio starts as a whole number: 1 with the header fully
                // shown at rest, 0 once it is partly scrolled off.
                pullRatio = headerLayout.getBottom() / headerHeight;
                cancelPending = true;

                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                break;

            case MotionEvent.ACTION_MOVE:
                final int activePointerIndex = MotionEventCompat.getActionIndex(ev);
                activePointerId = MotionEventCompat.getPointerId(ev, activePointerIndex);
                if (activePointerId == -1) {
                    onPullRelease();
                    cancelPending = true;
                    break;
                }


                // Zooming only applies while the header is fully shown, its bottom at or past the
                // resting height.
                if (headerLayout.getBottom() >= headerHeight) {
                    ViewGroup.LayoutParams layoutParams = headerLayout.getLayoutParams();


                    float currentY = MotionEventCompat.getY(ev, activePointerIndex);
                    float currentDy = currentY - downY;

                    float newR = (currentY - downY + headerLayout.getBottom()) / headerHeight;
                    float ratio = (newR - pullRatio) / 2;
                    newR = pullRatio + ratio;

                    // The header grows when it is already stretched or the finger moves down;
                    // otherwise it is set back to its resting height.
                    if (pullRatio > 1 || newR > pullRatio) {
                        // Each move adds half the finger distance, scaled down by the current
                        // stretch: at height 789 px, a 40 px move gives (789 + 40 * 0.5 * 1) / 789
                        // ≈ 1.025, while at height 1578 the same move adds only 10 px.
                        pullRatio = (layoutParams.height + currentDy * 0.5f * (headerHeight * 1f / layoutParams.height)) * 1f / headerHeight;


                        zoomRatio = clamp(pullRatio, 1, maxZoom);
                        layoutParams.height = (int) (headerHeight * zoomRatio);

                        headerLayout.setLayoutParams(layoutParams);
                        // downY moves to the current point, so the next move adds only its own
                        // delta.
                        downY = currentY;
                        // Once per gesture the list gets a copy of this event as ACTION_CANCEL,
                        // which stops its own press and scroll handling; the move itself is
                        // consumed by returning true.
                        if (cancelPending) {
                            cancelPending = false;
                            MotionEvent cancelEvent = MotionEvent.obtain(ev);
                            cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                            super.onTouchEvent(cancelEvent);
                        }
                        return true;
                    }
                    layoutParams.height = headerHeight;
                    headerLayout.setLayoutParams(layoutParams);
                } else {
                    // While the header is partly scrolled off, downY follows the finger, so a
                    // later pull starts from here and not from the down point.
                    downY = MotionEventCompat.getY(ev, activePointerIndex);
                }


                break;

            case MotionEvent.ACTION_CANCEL:

                break;

            case MotionEvent.ACTION_UP:
                onPullRelease();

                break;

            case MotionEvent.ACTION_POINTER_UP:
                final int pointerIndex = MotionEventCompat.getActionIndex(ev);
                final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
                if (pointerId == activePointerId) {
                    onPullRelease();
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        userScrollListener = l;
    }

    private void onTouchDown() {

    }

    private void onPullRelease() {
        activePointerId = INVALID_POINTER;

        // Only a header taller than its resting height animates back; zoomRatio still holds the
        // last stretch set by a move.
        if (headerLayout.getBottom() > headerHeight) {
            if (zoomRatio > triggerRatio) {
                if (pullListener != null) {
                    pullListener.onPull();
                }
            }
            animateHeaderBack();
        }
    }

    private static final Interpolator SCROLL_INTERPOLATOR = new Interpolator() {
        public float getInterpolation(float input) {
            // Quintic ease-out, (t - 1)^5 + 1: it is 0 at t = 0, 1 at t = 1, and already about
            // 0.97 at t = 0.5.
            input -= 1.0f;
            return input * input * input * input * input + 1.0f;
        }
    };
    private static final int MAX_SETTLE_DURATION = 300; // ms

    private void animateHeaderBack() {
        // 创建动画
        final ValueAnimator animator = ValueAnimator.ofFloat(zoomRatio, 1);
        animator.setInterpolator(SCROLL_INTERPOLATOR);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float currentValue = (Float) animation.getAnimatedValue();

                // The header carries AbsListView.LayoutParams from init, so this cast holds; each
                // frame sets the height to the animated ratio times the resting height.
                AbsListView.LayoutParams params = (LayoutParams) headerLayout.getLayoutParams();
                params.height = (int) (currentValue * headerHeight);
                headerLayout.setLayoutParams(params);

            }

        });
        // Duration grows with the stretch at 300 ms per unit, so a 1.5 stretch settles in 450 ms
        // and the maximum of 2 in 600 ms.
        animator.setDuration((long) (MAX_SETTLE_DURATION * zoomRatio));
        animator.start();
    }

    private int getValidPointerIndex(MotionEvent ev, int pointerId) {
        // Returns -1 when the pointer is not in the event, and then clears the active pointer id.
        int index = MotionEventCompat.findPointerIndex(ev, pointerId);
        if (index == -1) {
            activePointerId = INVALID_POINTER;
        }
        return index;
    }

    private class ParallaxScrollListener implements OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (userScrollListener != null) {
                userScrollListener.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
            // Holds how much of the header is scrolled off the top: resting height minus the
            // header's bottom.
            float visibleHeaderHeight = headerHeight - headerLayout.getBottom();
            double ratio = 0.3;

            // While the header is partly off screen, the image content moves down by 30% of the
            // hidden part, so it scrolls slower than the list: 200 px hidden gives scrollTo(0,
            // -60). Otherwise the image is reset to zero once.
            if (visibleHeaderHeight > 0 && visibleHeaderHeight < headerHeight) {
                headerImage.scrollTo(0, -(int) (visibleHeaderHeight * ratio));
            } else if (headerImage.getScrollY() != 0) {
                headerImage.scrollTo(0, 0);
            }

            if (userScrollListener != null) {
                userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }
    }

    public void setPullListener(PullListener pullListener) {
        this.pullListener = pullListener;
    }

    public ImageView getHeaderImage() {
        return headerImage;
    }

    private float clamp(float value, float min, float max) {
        return Math.min(Math.max(value, min), max);
    }

    public void resetPointer() {
        if (activePointerId != INVALID_POINTER) {
        }
    }
}
