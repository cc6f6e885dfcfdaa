/*
 * Skips the login screen when a stored user id and ticket are both non-empty, opening MainActivity
 * and finishing. Otherwise it shows the login layout. finish does not return early, so
 * setContentView still runs before the activity closes.
 */
package com.meltevia.taptip.v2.actvities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.meltevia.taptip.R;
import com.meltevia.taptip.activities.MainActivity;
import com.meltevia.taptip.service.PostService;
import com.meltevia.taptip.util.ActivityNavigator;
import com.meltevia.taptip.util.LogUtils;

public class LoginActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String userId = PostService.getUserId(this.getApplicationContext());
        String ticket = PostService.getTicket(this.getApplicationContext());
        LogUtils.debug("userId: " + userId);
        // Only whether a ticket exists is logged, as "***" or empty, never its value.
        LogUtils.debug("ticke: " + (TextUtils.isEmpty(ticket) ? "" : "***"));
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(ticket)){
            ActivityNavigator.startActivityOptionalFinish(this, MainActivity.class, true);
            finish();
        }
        setContentView(R.layout.activity_login);

    }
}
