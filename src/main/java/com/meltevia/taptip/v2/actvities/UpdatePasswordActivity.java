/*
 * Changes the signed-in user's password from an old and a new value, then forces a fresh login.
 * The single button sends both values through UserApi.changePassword, and ApiHelper.handleResult
 * sorts the response. Failure and error show a toast and keep the screen open. On success the
 * saved preferences and the locally stored User rows are cleared before LoginActivity starts, so
 * the next screen finds no session data.
 */
package com.meltevia.taptip.v2.actvities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.meltevia.taptip.R;
import com.meltevia.taptip.domain.User;
import com.meltevia.taptip.util.DbHelper;
import com.meltevia.taptip.util.LogUtils;
import com.meltevia.taptip.util.PrefsUtils;
import com.meltevia.taptip.v2.api.ApiHelper;
import com.meltevia.taptip.v2.api2.UserApi;
import com.meltevia.taptip.v2.domain.BaseResponseEntity;

import callback.RequestCallback;

import org.xutils.ex.DbException;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class UpdatePasswordActivity extends BaseActivity implements View.OnClickListener {

    @ViewInject(R.id.btnUpd)
    Button btnUpdate;

    @ViewInject(R.id.upt_et_old)
    EditText etOldPassword;

    @ViewInject(R.id.upt_et_new)
    EditText etNewPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_password);
        x.view().inject(this);
        btnUpdate.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // This is the only view id handled; a click from any other view does nothing.
            case R.id.btnUpd:

                // Both fields are sent exactly as typed, with no trimming and no local check, such
                // as for empty or matching values.
                UserApi.changePassword(etOldPassword.getText().toString(), etNewPassword.getText().toString(), new RequestCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        handleResponse((BaseResponseEntity) response);
                    }

                    @Override
                    public void onError(Throwable e) {
                        showToast(e.getMessage());
                    }

                    @Override
                    public void onFinished() {

                    }

                    public void handleResponse(BaseResponseEntity response){
                        ApiHelper.handleResult(response, new ApiHelper.ResultCallback() {
                            @Override
                            public void onError(String message) {
                                showToast(message);
                            }

                            @Override
                            public void onSuccess() {
                                LogUtils.debug("密码修改成功,请重新登录");
                                showToast("密码修改成功,请重新登录");
                                // Preferences are cleared before the User table is deleted; a
                                // DbException from the delete is only printed, and the jump to
                                // login still happens.
                                try {
                                    //清除SharedPreferences
                                    PrefsUtils.clearPreferences(getApplicationContext());
                                    //清除登录用户
                                    x.getDb(DbHelper.daoConfig).delete(User.class);
                                } catch (DbException e) {
                                    e.printStackTrace();
                                }
                                //跳转到登录页
                                Intent intent = new Intent(UpdatePasswordActivity.this,
                                        com.meltevia.taptip.activities.LoginActivity.class);
                                // NEW_TASK together with CLEAR_TASK starts login in a fresh task
                                // and removes every activity already in it, so pressing back
                                // cannot return to the signed-in screens.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                UpdatePasswordActivity.this.finish();
                            }

                            @Override
                            public void onFailure(String message) {
                                showToast(message);
                            }
                        });
                    }
                });
                break;
        }
    }
}
