package com.meltevia.taptip.v2.actvities;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

/**
 * Base of the v2 screens: a toast helper and the layouts' onClick="exit".
 */
public class BaseActivity extends AppCompatActivity {

    protected void showToast(final String message) {
        // Posting to the decor view makes this callable from any thread.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void exit(View view) {
        finish();
    }
}
