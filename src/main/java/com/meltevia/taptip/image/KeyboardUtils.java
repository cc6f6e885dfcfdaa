/*
 * Hides the soft keyboard from the window holding the given view, through the system input method
 * service.
 */
package com.meltevia.taptip.image;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 软键盘工具
 */
public class KeyboardUtils {

    // 收起 view 所在窗口的软键盘
    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0 requests an unconditional hide.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
