/*
 * Static helpers that launch another activity from a given Activity, with or without a
 * shared-element transition, a result request or finishing the caller. Each transition variant
 * builds an ActivityOptionsCompat scene transition from toView and uses the className argument as
 * the shared element name, on API level JELLY_BEAN or higher only. On older versions it falls back
 * to a plain Intent with no animation.
 */
package com.meltevia.taptip.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.ActivityOptionsCompat;
import android.view.View;

/**
 * 界面跳转工具类
 */
public class ActivityNavigator {

    /**
     * Starts toCls for a result with request code 0, so onActivityResult in the caller sees 0 for
     * every launch made through this helper.
     */
    public static void startActivityForResultWithTransition(Activity activity, View toView, String className, Class toCls) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, toView, className);
            Intent intent = new Intent(activity, toCls);
            // The options bundle carries the shared-element transition; the target activity must
            // use the same transition name on its view for the animation to match.
            activity.startActivityForResult(intent, 0, options.toBundle());
        } else {
            Intent intent = new Intent();
            intent.setClass(activity, toCls);
            activity.startActivityForResult(intent, 0);
        }
    }



    /**
     * Also uses request code 0; both branches build an equivalent explicit Intent, so the
     * behaviour does not depend on the version check.
     */
    public static void startActivityForResult(Activity activity, Class toCls) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Intent intent = new Intent(activity, toCls);
            activity.startActivityForResult(intent, 0);
        } else {
            Intent intent = new Intent();
            intent.setClass(activity, toCls);
            activity.startActivityForResult(intent, 0);
        }
    }

    /**
     * 跳转到另一个界面，并finish当前界面
     */
    public static void startActivityWithTransitionAndFinish(Activity activity, View toView, String className, Class toCls) {
        // Always finishes the caller after starting the target, so pressing back from the new
        // activity does not return to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, toView, className);
            Intent intent = new Intent(activity, toCls);
            activity.startActivity(intent, options.toBundle());
            activity.finish();
        } else {
            Intent intent = new Intent();
            intent.setClass(activity, toCls);
            activity.startActivity(intent);
            activity.finish();
        }
    }

    /**
     * 跳转到另一个界面，并判断是否finish当前界面
     */
    public static void startActivityWithTransitionOptionalFinish(Activity activity, View toView, String className, Class toCls, boolean isFinish) {
        // Behaves like startActivityWithTransitionAndFinish, except that the caller is finished
        // only when isFinish is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, toView, className);
            Intent intent = new Intent(activity, toCls);
            activity.startActivity(intent, options.toBundle());
        } else {
            Intent intent = new Intent();
            intent.setClass(activity, toCls);
            activity.startActivity(intent);
        }
        // finish runs after the launch on either branch, so the new activity is already requested
        // before the current one closes.
        if (isFinish) {
            activity.finish();
        }
    }


    /**
     * 跳转到另一个界面，并判断是否finish当前界面
     */
    public static void startActivityOptionalFinish(Activity activity, Class toCls, boolean isFinish) {
        // Plain launch with no transition and no version check.
        Intent intent = new Intent(activity, toCls);
        activity.startActivity(intent);
        if (isFinish) {
            activity.finish();
        }
    }


    public static void startActivityWithExtraOptionalFinish(Activity activity, Class toCls, boolean isFinish, String key, String value) {
        Intent intent = new Intent(activity, toCls);
        // Adds a single string extra; the target reads it back with getStringExtra(key).
        intent.putExtra(key, value);
        activity.startActivity(intent);
        if (isFinish) {
            activity.finish();
        }
    }



    /**
     * 启动传入的intent，并判断是否finish当前界面
     */
    public static void startIntentOptionalFinish(Activity activity, Class toCls, boolean isFinish, Intent intent) {
        // Starts the supplied intent exactly as built by the caller, then finishes the current
        // activity if isFinish is true.
        activity.startActivity(intent);
        if (isFinish) {
            activity.finish();
        }
    }




}
