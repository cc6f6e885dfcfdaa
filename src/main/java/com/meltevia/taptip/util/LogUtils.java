package com.meltevia.taptip.util;

import android.util.Log;

import com.meltevia.taptip.AppConstants;

/**
 * 日志工具: 只在 AppConstants.debug 时输出
 */
public class LogUtils {

    private static final String TAG = "TapTip";

    public static void debug(String msg) {
        if (AppConstants.debug) {
            // Log refuses a null message, so it is printed as "null".
            Log.d(TAG, String.valueOf(msg));
        }
    }

    public static void log(String msg) {
        if (AppConstants.debug) {
            Log.i(TAG, String.valueOf(msg));
        }
    }
}
