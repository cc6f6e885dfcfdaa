/*
 * Shows a full-screen ad dialog with an image whose URL comes from a stored preference, a
 * countdown label and a close label. The constructor builds and shows the dialog, then starts a
 * thread that sleeps a second at a time, lowers remainingMillis and posts message 1 to
 * timerHandler. The handler updates the label while time remains, and at zero calls onClose and
 * dismisses the dialog if it is still showing. Tapping the close label does the same at once.
 */
package com.meltevia.taptip.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltevia.taptip.R;
import com.meltevia.taptip.image.ImageHelper;
import com.meltevia.taptip.config.AppConfigHandler;

import org.xutils.x;

public class AdInfoDialog extends BaseDialog {
    private Dialog dialog;
    private Callback callback;

    private ImageView adImage;
    private TextView countdownText;
    private TextView closeText;
    /**
     * Counts down in steps of 1000: the label reads 3s, 2s and 1s, and the tick that brings it to
     * 0 closes the dialog.
     */
    private int remainingMillis = 4000;

    public AdInfoDialog(Activity context, Callback callback) {
        this.callback = callback;
        dialog = new Dialog(context, R.style.AppTheme1);
        setupDialog();
    }

    private void setupDialog() {
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.x = 0;
        lp.y = 0;
        lp.alpha = 1.0f;
        window.setAttributes(lp);

        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        window.setGravity(Gravity.BOTTOM);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.setContentView(R.layout.dialog_adinfo);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
        // With both cancel options off, the back key and taps outside do not close it; only the
        // close label and the countdown do.
        dialog.setCancelable(false);

        adImage = (ImageView) dialog.findViewById(R.id.ivInfo);
        countdownText = (TextView) dialog.findViewById(R.id.tvShow);
        closeText = (TextView) dialog.findViewById(R.id.tvClose);

        String url = AppConfigHandler.getPreference(AppConfigHandler.KEY_AD_IMAGE_URL);
        ImageHelper.loadAvatar(url, x.app(), adImage);

        closeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onClose();
                dialog.dismiss();
            }
        });

        dialog.show();

        new Thread(new CountdownTask()).start();
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the dialog, so label
     * updates run there; as a field initializer it exists before the constructor starts the
     * countdown thread.
     */
    Handler timerHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if(remainingMillis > 0) {
                        countdownText.setText(remainingMillis / 1000 + "s");
                    } else {
                        // This check keeps onClose from running twice when the close label already
                        // dismissed the dialog; the extra tick at -1000 also does nothing.
                        if(dialog.isShowing()) {
                            callback.onClose();
                            dialog.dismiss();
                        }
                    }
            }
        }
    };

    class CountdownTask implements Runnable {
        @Override
        public void run() {
            while (remainingMillis >= 0) {
                try {
                    Thread.sleep(1000);
                    remainingMillis -= 1000;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Message m = new Message();
                m.what = 1;
                timerHandler.sendMessage(m);
            }
        }
    }

    public interface Callback {
        void onResult(Object result);
        void onClose();
    }
}
