/*
 * Finds the launcher activity through the package manager's launch intent rather than naming it,
 * drives it to the visible state under Robolectric, and pumps the main looper so that background
 * work can post its results. Only after that are the decor view's texts printed and the view drawn
 * into a bitmap, so both see the same settled screen.
 */
package com.meltevia.taptip;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): starts the server stand-in, boots the manifest's Application and launcher
 * activity under Robolectric, prints the texts on screen and saves a PNG of it under target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start extends AppTestBase {

    @Test
    public void start() throws Exception {
        // The launcher comes from the manifest's launcher intent filter. If no activity has one,
        // getLaunchIntentForPackage returns null and the next line throws a NullPointerException.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // asSubclass throws ClassCastException if the launcher class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        // Passing the launch intent lets the activity's getIntent() see the same action and
        // categories that a real launch from the home screen would give it.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();
        // Lets the slide images, which Glide decodes off the main thread, arrive before the capture.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            // Sleeping alone delivers nothing, because Robolectric's paused main looper runs
            // posted callbacks only when idled. Each of the 20 passes waits 50 ms and then runs
            // what has arrived, so the wait is capped at about one second.
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("App: " + RuntimeEnvironment.getApplication().getClass().getName()
                + ", screen: " + activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // The bitmap takes the decor view's laid-out size, 720 by 1280 pixels under the 360x640 dp
        // xhdpi qualifier. If the view had never been laid out, its size would be 0 and
        // createBitmap would throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws
        // FileNotFoundException if target/ does not exist.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth-first in pre-order. A view that is INVISIBLE or GONE is skipped
     * together with its whole subtree, so no text under it is printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty TextView falls back to its hint, which may be null. If the hint is null or
            // empty too, nothing is printed.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
