/*
 * Resets a forgotten password from a phone number, an SMS code and a chosen country. The country
 * comes from CountrySelectorActivity; its result fills selectedCountry, the button label and the
 * area code. The send-code and reset buttons both refuse to act while no country is chosen. The
 * code request runs on a background thread through AccountService2, and handleResponse shows the
 * message of any AppEvent it receives. The reset goes through UserApi and, if the server accepts
 * it, opens login in a new task.
 */
package com.meltevia.taptip.v2.actvities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.meltevia.taptip.R;
import com.meltevia.taptip.activities.CountrySelectorActivity;
import com.meltevia.taptip.domain.Country;
import com.meltevia.taptip.events.AppEvent;
import com.meltevia.taptip.service.AccountService2;
import com.meltevia.taptip.util.LogUtils;
import com.meltevia.taptip.v2.api.ApiHelper;
import com.meltevia.taptip.v2.api2.UserApi;
import com.meltevia.taptip.v2.domain.BaseResponseEntity;

import callback.RequestCallback;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 忘记密码界面
 */
public class ForgotPasswordActivity extends com.meltevia.taptip.activities.BaseActivity
        implements View.OnClickListener {
    @ViewInject(R.id.fp_BtnLocation) Button locationButton;
    @ViewInject(R.id.fp_areaCode) TextView areaCodeView;
    @ViewInject(R.id.fp_phone) EditText phoneInput;
    @ViewInject(R.id.fp_code) EditText codeInput;
    @ViewInject(R.id.fp_password) EditText passwordInput;
    @ViewInject(R.id.fp_btnReset) Button resetButton;
    @ViewInject(R.id.btnGetSmsCode) Button sendCodeButton;
    /**
     * Null until the selector returns a country; its id is sent with both the code request and the
     * reset.
     */
    Country selectedCountry;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password);
		x.view().inject(this);
        locationButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        sendCodeButton.setOnClickListener(this);
	}

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.fp_BtnLocation:
                // Request code 0 is the value onActivityResult checks before reading the chosen
                // country.
                startActivityForResult(new Intent(this, CountrySelectorActivity.class), 0);
                break;
            case R.id.btnGetSmsCode:
                if (selectedCountry == null){
                    showToast("请先选择国家");
                    break;
                }
                // The captcha request runs on its own thread, and its return value is not used
                // here.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        new AccountService2().requestPasswordCaptcha(phoneInput.getText().toString(), selectedCountry.getId() + "");
                    }
                }).start();
                break;
            case R.id.fp_btnReset:
                // Checks run in the order country, phone, password; the first missing one shows
                // its toast and stops. The SMS code field is passed on as it stands.
                if (selectedCountry == null){
                    showToast("未选择国家");
                    break;
                }
                if (TextUtils.isEmpty(phoneInput.getText().toString())){
                    showToast("手机号码不能为空");
                    break;
                }
                if (TextUtils.isEmpty(passwordInput.getText().toString())){
                    showToast("密码不能为空");
                    break;
                }
                // Arguments go in the order phone, SMS code, country id as a string, new password.
                UserApi.resetPassword(phoneInput.getText().toString(),
                        codeInput.getText().toString(), selectedCountry.getId() + "",
                        passwordInput.getText().toString(), new RequestCallback<BaseResponseEntity>() {
                            @Override
                            public void onSuccess(BaseResponseEntity result) {
                                onResponse(result);
                            }

                            @Override
                            public void onFinished() {

                            }

                            @Override
                            public void onError(Throwable cause) {
                                // Transport errors are only written to the debug log; the user
                                // sees no toast.
                                LogUtils.debug("充值密码:  " + cause.getMessage());
                            }

                            // The reply's status decides: a completed reset opens login, a
                            // refusal shows the server's message and stays here.
                            public void onResponse(BaseResponseEntity response){
                                ApiHelper.handleResult(response, new ApiHelper.ResultCallback() {
                                    @Override
                                    public void onSuccess() {
                                        showToast("密码重置成功,请重新登录");
                                        Intent intent = new Intent(ForgotPasswordActivity.this,
                                                com.meltevia.taptip.activities.LoginActivity.class);
                                        // NEW_TASK together with CLEAR_TASK removes this screen
                                        // and everything below it, so Back from login cannot
                                        // return here.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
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
                        });
                break;
            default:
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 从国家列表获取数据回来
        if (requestCode == 0 && data != null && data.hasExtra("country")){
            selectedCountry = data.getParcelableExtra("country");
            // The country is assigned before this check, so a null extra clears any earlier choice
            // and leaves the views showing the old one.
            if (selectedCountry == null) return;
            locationButton.setEnabled(true);
            locationButton.setText(selectedCountry.getCountryName());
            // The area code is shown with a leading plus; for example, 86 becomes "+86".
            areaCodeView.setText("+" + selectedCountry.getCountryAreaCode());
            resetButton.setOnClickListener(this);
        }
    }

    @Override
    protected void handleResponse(Object event) {
        if (event instanceof AppEvent){
            showToast(((AppEvent) event).message);
        }
    }

    /**
     * The public signature taking a View fits the framework's layout onClick binding. It shows a
     * fixed dialog listing reasons an SMS may not arrive, and its button only dismisses it.
     */
    public void noMsg(View view){
        new AlertDialog.Builder(this)
                .setTitle("还收不到短信,可能是因为:")
                .setMessage("1、输入的不是本机号码\n" +
                        "2、手机处于欠费停机状态\n" +
                        "3、短信网络拥堵,请稍后再试\n" +
                        "4、手机短信被拦截")
                .setPositiveButton("我知道了", null)
                .create().show();
    }
}
