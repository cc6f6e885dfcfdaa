/*
 * A one-child container that lets the user drag its content to the right to uncover what lies
 * behind it, then settles on one of two pages: page 0 with the content in place, page 1 with it
 * shifted a full width right. onInterceptTouchEvent watches a gesture until a rightward, mostly
 * horizontal move passes the touch slop. After that, onTouchEvent scrolls the view and, on
 * release, picks a page from fling speed, distance and position. Every scrollTo reports the
 * position to the page listener and the shadow listener, which drive a dimming rectangle and an
 * edge gradient drawn left of the content. setContentView must be called before the view is
 * measured or laid out.
 */
package com.meltevia.taptip.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.VelocityTrackerCompat;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class SlidingView extends ViewGroup {

    public interface PageChangeListener {
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        public void onPageSelected(int position);
    }

    /**
     * Keeps the last offset fraction and pixels for the shadow drawing and redraws, but only while
     * shadows are enabled.
     */
    private class ShadowUpdateListener implements PageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (shadowEnabled) {
                pageOffset = positionOffset;
                shadowX = positionOffsetPixels;
                invalidate();
            }

        }

        @Override
        public void onPageSelected(int position) {

        }

    }

    private static final int INVALID_POINTER = -1;

    protected VelocityTracker velocityTracker;
    protected int activePointerId = INVALID_POINTER;

    private PageChangeListener pageListener;
    private PageChangeListener shadowListener;

    private static final int MAX_SETTLE_DURATION = 600; // ms
    /**
     * Converted to pixels in init; at density 2, a fling must cover more than 50 px.
     */
    private static final int MIN_FLING_DISTANCE_DP = 25;
    private float lastX;
    private float lastY;
    private float initialX;
    private int touchSlop;
    private int minFlingVelocity;
    private int maxFlingVelocity;
    private int minFlingDistance;
    private boolean isDragging;
    /**
     * Set when a horizontal move passes the slop in a way that cannot start a drag; the rest of
     * that gesture is then left to the children.
     */
    private boolean blockedByChild;
    // Draw Shadow
    private Drawable shadowDrawable;
    private Paint shadowPaint;
    /**
     * shadowX and pageOffset are the pixel and fractional offsets last dispatched through
     * scrollTo.
     */
    private int shadowX;
    private float pageOffset;
    private boolean shadowEnabled;
    private final int shadowDp = 6;
    private int shadowWidth;

    private View contentView;

    // Scroller
    private Scroller scroller;
    private boolean isAnimating;

    // Whether touch handling is enabled
    private boolean touchEnabled = true;

    private int currentPage = 0;

    private static final Interpolator SCROLL_INTERPOLATOR = new Interpolator() {
        public float getInterpolation(float input) {
            // Quintic ease-out, (t - 1)^5 + 1, for the Scroller: fast at first, reaching about
            // 0.97 at half the duration.
            input -= 1.0f;
            return input * input * input * input * input + 1.0f;
        }
    };

    public SlidingView(Context context) {
        this(context, null);
    }

    public SlidingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        shadowEnabled = true;
        init(context);
    }

    private void init(Context context) {
        // Turns off the ViewGroup default that skips this view's own drawing.
        this.setWillNotDraw(false);

        scroller = new Scroller(context, SCROLL_INTERPOLATOR);
        shadowListener = new ShadowUpdateListener();

        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(Color.BLACK);
        // The edge strip darkens toward the content's left edge.
        shadowDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{Color.TRANSPARENT, 0x66000000});

        final ViewConfiguration configuration = ViewConfiguration.get(context);
        // Paging slop, in pixels, that a horizontal move must exceed before a drag can start.
        touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        final float density = context.getResources().getDisplayMetrics().density;
        minFlingDistance = (int) (MIN_FLING_DISTANCE_DP * density);

        shadowWidth = (int) (density * shadowDp);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The content always fills this view at its own origin; any horizontal offset comes only
        // from scrolling.
        contentView.layout(0, 0, r - l, b - t);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction() & MotionEvent.ACTION_MASK;

        if (!touchEnabled) return false;

        // Up and cancel end the gesture; once a child has claimed it, every later event short of a
        // new down passes on without interception.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP ||
                (action != MotionEvent.ACTION_DOWN && blockedByChild)) {
            resetTouch();
            return false;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                final int index = MotionEventCompat.getActionIndex(ev);
                activePointerId = MotionEventCompat.getPointerId(ev, index);
                if (activePointerId == INVALID_POINTER)
                    break;
                lastX = initialX = MotionEventCompat.getX(ev, index);
                lastY = MotionEventCompat.getY(ev, index);
                // canStartDrag always returns true, so a down clears both flags.
                if (canStartDrag(ev)) {
                    isDragging = false;
                    blockedByChild = false;
                } else {
                    blockedByChild = true;
                }
                // A down while the settle animation still runs takes over the content at once as a
                // drag.
                if (!scroller.isFinished()) {
                    setDragging();
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                handleMove(ev);
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                break;
        }

        // Movement is recorded here only before the drag starts; after that, onTouchEvent records
        // it.
        if (!isDragging) {
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            }
            velocityTracker.addMovement(ev);
        }
        // Returning true hands the rest of the gesture to onTouchEvent.
        return isDragging;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        if (!touchEnabled || (!isDragging && !canStartDrag(event))) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                stopScroll();
                activePointerId = MotionEventCompat.getPointerId(event,
                        MotionEventCompat.getActionIndex(event));
                lastX = initialX = event.getX();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (!isDragging) {
                    handleMove(event);
                    // A move that cannot start a drag gives up the gesture.
                    if (blockedByChild) {
                        return false;
                    }
                }
                if (isDragging) {
                    final int activePointerIndex = getValidPointerIndex(event,
                            activePointerId);
                    if (activePointerId == INVALID_POINTER)
                        break;
                    final float x = MotionEventCompat.getX(event,
                            activePointerIndex);
                    // deltaX is positive for leftward finger motion, so a rightward drag scrolls
                    // to a more negative X and moves the content right.
                    final float deltaX = lastX - x;
                    lastX = x;
                    float oldScrollX = getScrollX();
                    float scrollX = oldScrollX + deltaX;
                    float leftBound = getMinScrollX();
                    float rightBound = getMaxScrollX();
                    // The scroll stays in [-content width, 0]: the content can move right by at
                    // most its width, and never left of its place.
                    if (scrollX < leftBound) {
                        scrollX = leftBound;
                    } else if (scrollX > rightBound) {
                        scrollX = rightBound;
                    }
                    // The fraction lost by the int cast is carried into lastX, so slow drags do
                    // not drift: a target of -120.6 scrolls to -120 and moves lastX by -0.6, which
                    // the next delta includes.
                    lastX += scrollX - (int) scrollX;
                    scrollTo((int) scrollX, getScrollY());
                }
                break;
            }

            case MotionEvent.ACTION_UP:
                if (isDragging) {
                    isDragging = false;
                    final VelocityTracker velocityTracker = this.velocityTracker;
                    // Velocity is in pixels per second, capped at the system maximum fling speed.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int initialVelocity = (int) VelocityTrackerCompat.getXVelocity(
                            velocityTracker, activePointerId);
                    // Fraction of a page uncovered: a scroll of -600 on a 1000 px page gives 0.6.
                    final float scrollOffset = (float) -getScrollX() / getPageWidth();
                    final int activePointerIndex = getValidPointerIndex(event, activePointerId);
                    if (activePointerId != INVALID_POINTER) {
                        final float x = MotionEventCompat.getX(event, activePointerIndex);
                        final int totalDelta = (int) (x - initialX);
                        int nextPage = determineTargetPage(scrollOffset, initialVelocity, totalDelta);
                        moveToPage(nextPage, true, initialVelocity);
                    } else {
                        // If the tracked pointer is gone from the event, the view settles back on
                        // its current page.
                        moveToPage(currentPage, true, initialVelocity);
                    }

                    activePointerId = INVALID_POINTER;
                    resetTouch();
                } else {
                    // "Right back where we were"
                    scrollTo(getScrollX(), getScrollY());
                    resetTouch();
                }
                break;
            // The new finger becomes the tracked one, and lastX jumps to it so the content does
            // not leap.
            case MotionEvent.ACTION_POINTER_DOWN: {
                final int index = MotionEventCompat.getActionIndex(event);
                final float x = MotionEventCompat.getX(event, index);
                lastX = x;
                activePointerId = MotionEventCompat.getPointerId(event, index);
                break;
            }
            // A drag taken away by the system or a parent settles back on the current page.
            case MotionEvent.ACTION_CANCEL:
                if (isDragging) {
                    moveToPage(currentPage, true, 0);
                }
                resetTouch();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(event);
                // After a possible pointer switch, lastX takes the tracked finger's position, so
                // the next move measures its delta from there.
                final int index = getValidPointerIndex(event, activePointerId);
                if (activePointerId != INVALID_POINTER) {
                    lastX = MotionEventCompat.getX(event, index);
                }
                break;
        }
        return true;
    }

    public void setPageListener(PageChangeListener pageListener) {
        this.pageListener = pageListener;
    }

    private float getMinScrollX() {
        // Scroll X ranges from minus the content width (content moved fully right) to 0 (content
        // in place).
        return -contentView.getWidth();
    }

    private float getMaxScrollX() {
        return 0;
    }

    private int getPageWidth() {
        return contentView.getWidth();
    }

    public void setTouchEnabled(boolean flag) {
        touchEnabled = flag;
    }

    private boolean canStartDrag(MotionEvent ev) {

        return true;
    }

    /**
     * Returns -1 and clears the active pointer id when the pointer is not in the event; callers
     * check activePointerId, not the index.
     */
    private int getValidPointerIndex(MotionEvent ev, int pointerId) {
        int index = MotionEventCompat.findPointerIndex(ev, pointerId);
        if (index == -1) {
            activePointerId = INVALID_POINTER;
        }
        return index;
    }


    /**
     * Ends a gesture: clears both flags and the pointer, and frees the velocity tracker.
     */
    private void resetTouch() {
        isDragging = false;
        blockedByChild = false;
        activePointerId = INVALID_POINTER;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private boolean isRightwardDrag(float dx) {
        return dx > 0.0f;
    }

    private void setDragging() {
        isDragging = true;
    }

    private void onSecondaryPointerUp(MotionEvent ev) {
        final int pointerIndex = MotionEventCompat.getActionIndex(ev);
        final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
        if (pointerId == activePointerId) {
            // When the tracked finger lifts, the other of the first two pointers takes over; lastX
            // moves to it and the velocity history is cleared, so the old finger does not skew the
            // fling.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            lastX = MotionEventCompat.getX(ev, newPointerIndex);
            activePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
            if (velocityTracker != null) {
                velocityTracker.clear();
            }
        }
    }

    private void handleMove(MotionEvent ev) {

        // For ACTION_MOVE the action index is 0, so this reads the first pointer rather than
        // looking up activePointerId.
        final int activePointerIndex = MotionEventCompat.getActionIndex(ev);
        if (MotionEventCompat.getPointerId(ev, activePointerIndex) == INVALID_POINTER) {
            return;
        }
        final float x = MotionEventCompat.getX(ev, activePointerIndex);
        final float y = MotionEventCompat.getY(ev, activePointerIndex);
        final float dx = x - lastX;
        final float dy = y - lastY;
        final float xDiff = Math.abs(dx);
        final float yDiff = Math.abs(dy);


        // A drag starts only when a move passes the slop, is more horizontal than vertical, and
        // goes right; any other horizontal move past the slop marks the gesture as the child's.
        if (xDiff > touchSlop && xDiff > yDiff && isRightwardDrag(dx)) {
            setDragging();
            // lastX and lastY are updated only here, so small moves add up from the down point
            // until one passes the slop.
            lastX = x;
            lastY = y;
        } else if (xDiff > touchSlop)
            blockedByChild = true;
    }

    @Override
    public void computeScroll() {
        // While the Scroller runs, each frame applies its position and invalidates to ask for the
        // next frame; once it finishes, stopScroll clears the animating flag.
        if (!scroller.isFinished() && scroller.computeScrollOffset()) {
            int oldX = getScrollX();
            int oldY = getScrollY();
            int x = scroller.getCurrX();
            int y = scroller.getCurrY();

            if (oldX != x || oldY != y) {
                scrollTo(x, y);
            }
            invalidate();
        } else {
            stopScroll();
        }
    }

    private void dispatchPageScroll(int scrollOffset) {
        final int width = getWidth();
        // position is the number of whole pages scrolled and offsetPixels the remainder: -300 on a
        // 1000 px view gives 0 and 300, and -1000 gives 1 and 0. A width of 0 makes these
        // divisions throw ArithmeticException.
        final int offsetPixels = Math.abs(scrollOffset) % width;
        final int offsetPercentage = Math.abs(scrollOffset) / width;

        // During a drag, position is reported as 0; the offset fraction is 0 whenever the
        // remainder is 0.
        dispatchPageScrolled((isDragging ? 0 : offsetPercentage), offsetPixels == 0 ? 0 : offsetPixels * 1.0f / width, offsetPixels);
    }

    protected void dispatchPageScrolled(int position, float offset, int offsetPixels) {
        if (pageListener != null) {
            pageListener.onPageScrolled(position, offset, offsetPixels);
        }
        // The shadow listener is always told, after the page listener if one is set.
        shadowListener.onPageScrolled(position, offset, offsetPixels);
    }

    private void moveToPage(int page, boolean smoothScroll, int velocity) {
        currentPage = page;
        int offset = getPageOffset(currentPage);
        if (pageListener != null) {
            pageListener.onPageSelected(currentPage);
        }
        shadowListener.onPageSelected(currentPage);
        if (smoothScroll) {
            smoothScrollTo(offset, 0, velocity);
        } else {
            stopScroll();
            scrollTo(offset, 0);
        }
    }

    public int getPageOffset(int page) {
        int offset = 0;
        switch (page) {
            case 0:
                // Page 0 is the content's left edge, which is 0 as laid out by onLayout; page 1 is
                // minus its right edge, a full width. Any other page maps to 0.
                offset = contentView.getLeft();
                break;
            case 1:
                offset = -contentView.getRight();
                break;

        }
        return offset;
    }

    private int determineTargetPage(float pageOffset, int velocity, int deltaX) {
        int targetPage;
        // A fling needs both distance and speed beyond their minimums; a rightward fling with
        // rightward travel then picks page 1, and any other fling picks page 0. Slower releases
        // round the uncovered fraction: 0.6 goes to page 1, 0.4 to page 0.
        if (Math.abs(deltaX) > minFlingDistance && Math.abs(velocity) > minFlingVelocity) {
            if (velocity > 0 && deltaX > 0) {
                targetPage = 1;
            } else {
                targetPage = 0;
            }
        } else {
            targetPage = Math.round(pageOffset);
        }
        return targetPage;
    }

    private void stopScroll() {
        // Only an animation started by smoothScrollTo is aborted; the flag is cleared in every
        // case.
        if (isAnimating) {
            scroller.abortAnimation();
            int prevX = getScrollX();
            int prevY = getScrollY();
            int x = scroller.getCurrX();
            int y = scroller.getCurrY();
        }
        isAnimating = false;
    }

    @Override
    public void scrollTo(int x, int y) {
        // Every scroll, whether from a drag, the Scroller or moveToPage, reports the new position
        // to the listeners, which update the shadow.
        super.scrollTo(x, y);
        dispatchPageScroll(x);
    }

    private void smoothScrollTo(int x, int y, int velocity) {
        if (getChildCount() == 0) {
            return;
        }
        int sx = getScrollX();
        int sy = getScrollY();
        int dx = x - sx;
        int dy = y - sy;
        // With nothing to travel, the position is dispatched again instead of starting an empty
        // animation.
        if (dx == 0 && dy == 0) {
            stopScroll();
            scrollTo(sx, sy);
            return;
        }
        isAnimating = true;
        final int width = getPageWidth();
        final int halfWidth = width / 2;
        // easeSine maps the travelled fraction to about -0.23 through 0.23, so the distance ranges
        // from about 0.77 to 1.23 half pages.
        final float distanceInfluenceForSnapDuration =
                easeSine(Math.min(1f, 1.0f * Math.abs(dx) / width));
        final float distance = halfWidth + halfWidth *
                distanceInfluenceForSnapDuration;

        int duration = 0;
        velocity = Math.abs(velocity);
        // With a release speed, the duration is 4 times the time to cover the distance at that
        // speed: width 1000, dx 600 and 5000 px/s give a distance of 523.6 and 4 * 105 = 420 ms.
        // Without a speed it is 600 ms, and every settle is capped at 600 ms.
        if (velocity > 0) {
            duration = 4 * Math.round(1000 * Math.abs(distance / velocity));
        } else {
            final float pageDelta = (float) Math.abs(dx) / width;
            int pageDuration = (int) ((pageDelta + 1) * 100);
            duration = MAX_SETTLE_DURATION;
        }
        duration = Math.min(duration, MAX_SETTLE_DURATION);

        scroller.startScroll(sx, sy, dx, dy, duration);
        invalidate();
    }

    float easeSine(float x) {
        // sin((x - 0.5) * 0.15 * pi) is 0 at x = 0.5 and about 0.233 at x = 1.
        return (float) Math.sin((float) ((x - 0.5f) * (0.3f * Math.PI / 2.0f)));
    }

    public void setContentView(View view) {
        // Any previous content view is removed first, so the view keeps a single child.
        if (contentView != null)
            removeView(contentView);
        contentView = view;
        addView(contentView);
    }

    public View getContentView() {
        return contentView;
    }

    public void setShadowEnabled(boolean enable) {
        this.shadowEnabled = enable;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        // Passing the measured size as the child dimension gives an EXACTLY spec, so the content
        // is measured at this view's full size.
        final int contentWidth = getChildMeasureSpec(widthMeasureSpec, 0, width);
        final int contentHeight = getChildMeasureSpec(heightMeasureSpec, 0, height);

        contentView.measure(contentWidth, contentHeight);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Shadows are drawn after the children in scrolled coordinates, so negative X lies left of
        // the content.
        super.dispatchDraw(canvas);
        if (shadowEnabled) {
            drawShadow(canvas);
            drawEdgeShadow(canvas);
        }
    }

    private void drawShadow(Canvas canvas) {
        // The dim rectangle covers the uncovered strip left of the content, and its alpha falls
        // from 180 as the fraction grows: at 0.3 it is 126.
        shadowPaint.setAlpha((int) (180 * (1 - pageOffset)));
        canvas.drawRect(-shadowX, 0, 0, getHeight(), shadowPaint);
    }

    private void drawEdgeShadow(Canvas canvas) {
        // A gradient strip shadowWidth wide, 6 dp, sits against the content's left edge.
        shadowDrawable.setBounds(-shadowWidth, 0, 0, getHeight());
        shadowDrawable.draw(canvas);
    }
}
