/*
 * Reports whether a service with the given class name is among those the activity manager lists as
 * running.
 */
package com.meltevia.taptip.service;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Service 工具
 */
public class ServiceUtils {

    // 判断某个 Service (类名) 是否正在运行
    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Exact, case-sensitive match on the fully qualified class name.
            if (className.equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
