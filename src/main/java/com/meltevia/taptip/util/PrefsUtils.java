/*
 * Gives the rest of the app one entry point to its private preferences: reads, single-key writes
 * and wipes all go to the PREFS_NAME file.
 */
package com.meltevia.taptip.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 工具: 主文件 "taptip"; 是否首次启动记在另一个文件 "fff" 里, 退出登录清不掉它
 */
public class PrefsUtils {

    private static final String PREFS_NAME = "taptip";

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void putString(Context context, String key, String value) {
        // commit writes synchronously, so the value is stored before this returns, at the cost of
        // blocking the calling thread.
        getPreferences(context).edit().putString(key, value).commit();
    }

    // 清空主文件 (userId, ticket, messageList ...)
    public static void clearPreferences(Context context) {
        getPreferences(context).edit().clear().commit();
    }

    // TapTipIntroNew 看完引导后在 "fff" 里写 FIRST = "1"
    public static boolean isFirstLaunch(Context context) {
        // A missing key or any value other than "1" counts as a first launch.
        return !"1".equals(context.getSharedPreferences("fff", Context.MODE_PRIVATE).getString("FIRST", ""));
    }
}
