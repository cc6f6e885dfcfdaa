/*
 * Routes each settings row to its own screen through ActivityNavigator with false as the finish
 * flag. The privacy row is different: it opens PrivateFileActivity with a page address and a
 * title. Logout clears the preferences and deletes every stored User row. It then restarts the app
 * at LoginActivity in a fresh task.
 */
package com.meltevia.taptip.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.meltevia.taptip.R;
import com.meltevia.taptip.domain.User;
import com.meltevia.taptip.service.ApiClient;
import com.meltevia.taptip.util.ActivityNavigator;
import com.meltevia.taptip.util.DbHelper;
import com.meltevia.taptip.util.PrefsUtils;
import com.meltevia.taptip.v2.actvities.FeedbackActivity;
import com.meltevia.taptip.v2.actvities.ModifyPhoneActivity;
import com.meltevia.taptip.v2.actvities.PrivateFileActivity;
import com.meltevia.taptip.v2.actvities.UpdatePasswordActivity;

import org.xutils.ex.DbException;
import org.xutils.x;

/**
 * Settings (MeFragment2's btnSetting): change password, bind or change phone, feedback, the
 * privacy terms, and log out.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Every row shares this activity as its listener, and onClick tells the rows apart by view
        // id.
        findViewById(R.id.settingPassword).setOnClickListener(this);
        findViewById(R.id.settingPhone).setOnClickListener(this);
        findViewById(R.id.settingFeedback).setOnClickListener(this);
        findViewById(R.id.settingPrivacy).setOnClickListener(this);
        findViewById(R.id.settingLogout).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.settingPassword:
                ActivityNavigator.startActivityOptionalFinish(this, UpdatePasswordActivity.class, false);
                break;
            case R.id.settingPhone:
                ActivityNavigator.startActivityOptionalFinish(this, ModifyPhoneActivity.class, false);
                break;
            case R.id.settingFeedback:
                ActivityNavigator.startActivityOptionalFinish(this, FeedbackActivity.class, false);
                break;
            case R.id.settingPrivacy:
                // The same page and title as LoginActivity.privateFile.
                Intent intent = new Intent(this, PrivateFileActivity.class);
                // The page address is built from ApiClient.BASE_URL, so it follows whichever
                // server the app calls.
                intent.putExtra("url", ApiClient.BASE_URL + "use_licence.html");
                intent.putExtra("title", "隐私条款");
                startActivity(intent);
                break;
            case R.id.settingLogout:
                // As after a password change: forget the session and the stored user, then log in.
                try {
                    // Preferences are cleared first, so the session is gone even if the database
                    // delete throws; that exception is only printed.
                    PrefsUtils.clearPreferences(getApplicationContext());
                    x.getDb(DbHelper.daoConfig).delete(User.class);
                } catch (DbException e) {
                    e.printStackTrace();
                }
                intent = new Intent(this, LoginActivity.class);
                // NEW_TASK with CLEAR_TASK empties the back stack, so Back from LoginActivity
                // cannot reach screens of the old session; finish() also ends this one.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                break;
            default:
                break;
        }
    }
}
