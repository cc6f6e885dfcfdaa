package com.meltevia.taptip.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * 监听软键盘弹出/收起
 */
public class KeyboardObserver {

    public interface KeyboardListener {
        void onKeyboardChanged(int keyboardHeight, boolean visible);
    }

    /**
     * Compares the window's visible frame with the height of the whole window on every layout.
     * The keyboard counts as shown when it covers more than a quarter of the window (a navigation
     * bar never does). The listener hears only changes; keyboardHeight is 0 when hidden.
     */
    public static void observeKeyboard(Activity activity, final KeyboardListener listener) {
        final View decorView = activity.getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            boolean visible;

            @Override
            public void onGlobalLayout() {
                Rect frame = new Rect();
                decorView.getWindowVisibleDisplayFrame(frame);
                int windowHeight = decorView.getRootView().getHeight();
                int keyboardHeight = windowHeight - frame.bottom;
                boolean nowVisible = keyboardHeight > windowHeight / 4;
                if (nowVisible != visible) {
                    visible = nowVisible;
                    listener.onKeyboardChanged(nowVisible ? keyboardHeight : 0, nowVisible);
                }
            }
        });
    }
}
