/*
 * Returns the default display's width in pixels, read through WindowManager from the given
 * context.
 */
package com.meltevia.taptip.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class ScreenUtils {
    public static int getScreenWidth(Context ctx) {
        int width = 0;
        try {

            WindowManager manager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            manager.getDefaultDisplay().getMetrics(dm);
            width = dm.widthPixels;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return width;
    }

}
