/*
 * A View that shows a given bitmap as its background and holds a progress counter that a Handler
 * steps forward; drawing itself is left to the View base class.
 */
package com.meltevia.taptip.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

public class CircleView extends View {
    Bitmap background;
    private int offset = 0;
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    // Each message 0 adds 20 and re-posts itself 5 ms later, redrawing each time;
                    // starting from 0, the loop stops after 54 steps, when progress reaches 1080.
                    if (progress < 1080) {
                        progress += 20;

                        invalidate();
                        sendEmptyMessageDelayed(0, 5);
                    }
                    break;
                }
            }
        }
    };

    public CircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint.setColor(0xEEFFFFFF);
    }

    public CircleView(Context context) {
        this(context, null);
    }

    public CircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    // 设置背景图片
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setBackgroundBitmap(Bitmap bitmap) {
        // The bitmap is kept in a field and also wrapped as the background drawable.
        background = bitmap;
        this.setBackground(new BitmapDrawable(bitmap));
        invalidate();
    }

    boolean running = false;

    int progress = 0;


    private Paint paint = new Paint();

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
