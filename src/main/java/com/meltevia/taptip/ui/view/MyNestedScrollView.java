/*
 * Makes a NestedScrollView take a touch gesture away from its children once the finger has moved
 * vertically more than the system touch slop from where it went down; other events get the default
 * interception.
 */
package com.meltevia.taptip.ui.view;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class MyNestedScrollView extends NestedScrollView {

    /**
     * The slop from ViewConfiguration is already scaled for screen density.
     */
    private int touchSlop;

    private int downRawY;
    private int downRawX;

    public MyNestedScrollView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public MyNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public MyNestedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN://按下
                downRawX = (int) ev.getRawX();
                // Raw coordinates are screen positions, so they stay stable while the view itself
                // scrolls.
                downRawY = (int) ev.getRawY();
                break;

            case MotionEvent.ACTION_MOVE:
                int moveRawY = (int) ev.getRawY();

                // With a slop of 16, a move from raw y 500 to 520 is 20 away and is intercepted;
                // horizontal movement alone never is.
                if (Math.abs(moveRawY - downRawY) > touchSlop) {//滑动的距离有效
                    return true;//当返回为true的时候我们自己的onTouchEvent才会有效果  ,当拦截触摸事件到自己的onTouchEvent
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

}
