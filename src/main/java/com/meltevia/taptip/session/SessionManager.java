package com.meltevia.taptip.session;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.meltevia.taptip.activities.LoginActivity;
import com.meltevia.taptip.domain.User;
import com.meltevia.taptip.startup.UserBootstrap;
import com.meltevia.taptip.util.DbHelper;
import com.meltevia.taptip.util.PrefsUtils;

import org.xutils.ex.DbException;
import org.xutils.x;

/**
 * 登录状态检查
 */
public class SessionManager {

    /**
     * Rule: a session is stored once the preferences hold a userId (login writes it with the ticket,
     * after saving the User row). It has gone when that userId is still stored but the ticket is
     * empty or the database has no User row for it. Only then are the stale preferences cleared
     * (else LoginActivity would jump straight back to MainActivity) and the activity replaced by
     * LoginActivity. With no userId stored there is no session (the screens before login), and
     * nothing happens; a database error changes nothing either.
     */
    public static void checkSession(Activity activity) {
        SharedPreferences preferences = PrefsUtils.getPreferences(activity);
        String userId = preferences.getString("userId", "");
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        try {
            if (!TextUtils.isEmpty(preferences.getString("ticket", ""))
                    && x.getDb(DbHelper.daoConfig).findById(User.class, userId) != null) {
                return;
            }
        } catch (DbException e) {
            e.printStackTrace();
            return;
        }
        PrefsUtils.clearPreferences(activity);
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    // 上传推送的 deviceToken: UserBootstrap does it (activity may be null)
    public static void uploadDeviceToken(Activity activity) {
        UserBootstrap.uploadDeviceToken(activity);
    }
}
