/*
 * Records where a touch goes down and where it lifts on the view it is attached to, logs the lift
 * y, and leaves the handling to the view.
 */
package com.meltevia.taptip.ui.view;

import android.view.MotionEvent;
import android.view.View;

import com.meltevia.taptip.util.LogUtils;

public abstract class SwipeTouchListener implements View.OnTouchListener {

    float downX = 0;
    float upX = 0;
    float downY = 0;
    float upY = 0;

    public boolean onTouch(View v, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        }
        if(event.getAction() == MotionEvent.ACTION_UP) {
            upX = event.getX();
            upY = event.getY();

            LogUtils.log("event y-----------:" + upY);

            if(upY - downY > 20) {
            }

            if(downY - upY > 150) {
            } else if(upY - downY > 150) {
            } else if(downX - upX > 150) {
            } else if(upX - downX > 150) {
            }
        }

        // Returns whatever the view's own onTouchEvent returns, so the view's normal touch
        // handling still runs.
        return v.onTouchEvent(event);
    }
}
