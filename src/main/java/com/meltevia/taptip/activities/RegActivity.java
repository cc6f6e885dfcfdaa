/*
 * Registers an account by phone number. The country button picks a Country through
 * CountrySelectorActivity, the SMS button asks the server for a verification code, and submit
 * sends code, phone, password and country to AccountService2. The chosen country is held in
 * selectedCountry, and only onActivityResult sets it. Submit therefore refuses to run until a
 * country has come back, while the code request goes ahead without one. After a successful
 * registration the user row is saved to the database and the session values to preferences, and
 * only then does the next screen open.
 */
package com.meltevia.taptip.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.meltevia.taptip.R;
import com.meltevia.taptip.domain.Country;
import com.meltevia.taptip.domain.User;
import com.meltevia.taptip.service.AccountService2;
import com.meltevia.taptip.service.ApiClient;
import com.meltevia.taptip.util.ActivityNavigator;
import com.meltevia.taptip.util.DbHelper;
import com.meltevia.taptip.util.PrefsUtils;
import com.meltevia.taptip.v2.api.ApiHelper;
import com.meltevia.taptip.v2.api2.AccountApi;
import com.meltevia.taptip.v2.domain.BaseResponseEntity;

import callback.RequestCallback;

import org.xutils.ex.DbException;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 注册: 国家, 手机号, 短信验证码, 密码. The new user is stored (database row, userId and ticket)
 * as a login stores it, then RegStep2Activity asks for the profile.
 */
public class RegActivity extends BaseActivity implements View.OnClickListener {
    @ViewInject(R.id.reg_btnLocation) Button locationButton;
    @ViewInject(R.id.reg_areaCode) TextView areaCodeView;
    @ViewInject(R.id.reg_phone) EditText phoneInput;
    @ViewInject(R.id.reg_code) EditText codeInput;
    @ViewInject(R.id.reg_password) EditText passwordInput;
    @ViewInject(R.id.reg_btnGetSmsCode) Button sendCodeButton;
    @ViewInject(R.id.reg_btnSubmit) Button submitButton;
    /**
     * Null until CountrySelectorActivity returns a country; submit requires it, but the SMS
     * request does not.
     */
    Country selectedCountry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg);
        // Fills the @ViewInject fields from the layout just set, so it must follow setContentView
        // and come before the listeners are attached, or the fields are still null.
        x.view().inject(this);
        locationButton.setOnClickListener(this);
        sendCodeButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reg_btnLocation:
                // Request code 0 is the one onActivityResult checks for.
                startActivityForResult(new Intent(this, CountrySelectorActivity.class), 0);
                break;
            case R.id.reg_btnGetSmsCode: //获取短信验证码
                // With no country chosen yet, the country id goes as an empty string; otherwise it
                // goes as its number in text, e.g. id 3 becomes "3".
                AccountApi.register(phoneInput.getText().toString().trim(), selectedCountry == null ? "" : selectedCountry.getId() + "", new RequestCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        // A delivered reply still needs ApiHelper to read its status, and each
                        // outcome ends in a toast; transport errors arrive in onError below
                        // instead.
                        ApiHelper.handleResult((BaseResponseEntity) response, new ApiHelper.ResultCallback() {
                            @Override
                            public void onSuccess() {
                                showToast("已发送验证码");
                            }

                            @Override
                            public void onFailure(String message) {
                                showToast(message);
                            }

                            @Override
                            public void onError(String message) {
                                showToast(message);
                            }
                        });
                    }

                    @Override
                    public void onError(Throwable e) {
                        showToast(e.getMessage());
                    }

                    @Override
                    public void onFinished() {
                    }
                });
                break;
            case R.id.reg_btnSubmit: //注册
                if (selectedCountry == null) {
                    showToast("请先选择国家");
                    break;
                }
                // Disabled against double submits, and only onError turns it back on, so after a
                // success it stays off while the next screen opens.
                submitButton.setEnabled(false);
                // Only the phone is trimmed; the code and password go exactly as typed, and the
                // country's internal flag is sent as 1 or 0.
                new AccountService2().register(getApplicationContext(), codeInput.getText().toString(),
                        phoneInput.getText().toString().trim(), passwordInput.getText().toString(),
                        selectedCountry.getId(), selectedCountry.isIsInternal() ? 1 : 0, new ApiClient.ResultCallback() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onSuccess(JSONObject results) {
                                // data: user, with the ticket of the new session
                                JSONObject data = results.getJSONObject("data");
                                try {
                                    // A database failure is only printed: the preferences are
                                    // still written and the flow goes on to the next screen.
                                    DbHelper.saveUser(new Gson().fromJson(data.toJSONString(), User.class));
                                } catch (DbException e) {
                                    e.printStackTrace();
                                }
                                SharedPreferences.Editor editor = PrefsUtils.getPreferences(getApplicationContext()).edit();
                                editor.putString("userId", data.getString("id"));
                                editor.putString("ticket", data.getString("ticket"));
                                // commit writes synchronously, so userId and ticket are stored
                                // before RegStep2Activity starts and can read them.
                                editor.commit();
                                ActivityNavigator.startActivityOptionalFinish(RegActivity.this, RegStep2Activity.class, true);
                            }

                            @Override
                            public void onError(String error) {
                                showToast(error);
                                submitButton.setEnabled(true);
                            }
                        });
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 从国家列表获取数据回来
        if (requestCode == 0 && data != null && data.getParcelableExtra("country") != null) {
            selectedCountry = data.getParcelableExtra("country");
            locationButton.setText(selectedCountry.getCountryName());
            // The area code is shown with a plus sign, e.g. 86 becomes "+86".
            areaCodeView.setText("+" + selectedCountry.getCountryAreaCode());
        }
    }
}
