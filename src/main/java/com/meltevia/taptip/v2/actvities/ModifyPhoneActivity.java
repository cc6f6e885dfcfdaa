/*
 * Lets the signed-in user bind or change the phone number on their account. The local User record
 * for the session's user id picks the mode. With no visible phone the screen reads as binding, and
 * a WeChat-login user must also enter a password; otherwise it reads as a change. The user picks a
 * country through CountrySelectorActivity, whose result fills the country field, then requests an
 * SMS code and submits code, phone and country, plus the password when it is shown. A successful
 * server result closes the screen.
 */
package com.meltevia.taptip.v2.actvities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.meltevia.taptip.R;
import com.meltevia.taptip.activities.App;
import com.meltevia.taptip.activities.CountrySelectorActivity;
import com.meltevia.taptip.domain.Country;
import com.meltevia.taptip.domain.User;
import com.meltevia.taptip.util.DbHelper;
import com.meltevia.taptip.v2.api.ApiHelper;
import com.meltevia.taptip.v2.api2.AccountApi;
import com.meltevia.taptip.v2.api2.UserApi;
import com.meltevia.taptip.v2.domain.BaseResponseEntity;
import com.zhy.android.percent.support.PercentRelativeLayout;

import callback.RequestCallback;

import org.xutils.ex.DbException;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class ModifyPhoneActivity extends BaseActivity implements View.OnClickListener{

    @ViewInject(R.id.mp_btnLocation)
    Button btnLocation;

    @ViewInject(R.id.mp_getSmsCode)
    Button btnGetSmsCode;

    @ViewInject(R.id.mp_etPhone)
    EditText etPhone;

    @ViewInject(R.id.mp_btnLogin)
    Button btnLogin;
    @ViewInject(R.id.mp_etCode)

    EditText etCode;

    @ViewInject(R.id.title)
    TextView title;

    @ViewInject(R.id.mp_layout_03)
    PercentRelativeLayout passwordLayout;

    @ViewInject(R.id.pass)
    EditText etPassword;

    /**
     * Chosen country, set only in onActivityResult; it stays null until the user picks one, in
     * which case requestSmsCode sends an empty country id and submit passes null on.
     */
    Country country;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_phone);
        x.view().inject(this);
        btnLocation.setOnClickListener(this);
        btnGetSmsCode.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        refreshPhoneTitle();
    }

    //刷新标题
    private void refreshPhoneTitle(){
        // Hidden first so that only the bind-with-WeChat case below shows the password field; this
        // runs once, from onCreate.
        passwordLayout.setVisibility(View.GONE);
        try {
            // Reads the local User row for the session id; a DbException is only printed, which
            // leaves the layout's default title and the password field hidden.
            User user = x.getDb(DbHelper.daoConfig).findById(User.class, App.UserSession.getUserId());

            if (TextUtils.isEmpty(user.getViewPhone())){ //绑定手机
                title.setText("绑定手机号");

                if (user.isLoginWX()){//微信登陆
                    passwordLayout.setVisibility(View.VISIBLE);
                }
            }else { //修改手机
                title.setText("修改手机号");

            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){
            case R.id.mp_btnLocation: //国家
                // Request code 0 is the one onActivityResult checks to pick up the chosen country.
                startActivityForResult(new Intent(ModifyPhoneActivity.this,
                        CountrySelectorActivity.class), 0);
                break;
            case R.id.mp_getSmsCode: //获取短信验证码
                requestSmsCode();
                break;
            case R.id.mp_btnLogin: //提交点击
                submit();
                break;
        }
    }

    private void submit(){

        try {
            User user = x.getDb(DbHelper.daoConfig).findById(User.class, App.UserSession.getUserId());
            // Repeats the test from refreshPhoneTitle, so the password path is taken exactly when
            // the password field was made visible: no visible phone and a WeChat login.
            if (TextUtils.isEmpty(user.getViewPhone()) && user.isLoginWX()) { //绑定手机

                    // Sends the SMS code, phone and password with the country; the text goes as
                    // typed, without the trim that requestSmsCode applies to the phone.
                    UserApi.editPhoneWithPassword(etCode.getText().toString(), etPhone.getText().toString(),etPassword.getText().toString(), country,new RequestCallback() {
                        @Override
                        public void onSuccess(Object response) {
                            // The response is cast to BaseResponseEntity, and
                            // ApiHelper.handleResult routes it to the success, failure or error
                            // branch below.
                            handleResponse((BaseResponseEntity) response);
                        }

                        @Override
                        public void onError(Throwable e) {
                            showToast(e.getMessage());
                        }

                        @Override
                        public void onFinished() {

                        }

                        public void handleResponse(BaseResponseEntity response) {
                            ApiHelper.handleResult(response, new ApiHelper.ResultCallback() {
                                @Override
                                public void onError(String message) {
                                    showToast(message);
                                }

                                @Override
                                public void onSuccess() {
                                    showToast("绑定成功");

                                    // Only success closes the screen; on failure or error it stays
                                    // open so the user can correct the input and retry.
                                    ModifyPhoneActivity.this.finish();
                                }

                                @Override
                                public void onFailure(String message) {
                                    showToast(message);
                                }
                            });
                        }
                    });
            } else {
                // Taken for a change, or for a bind by a user who did not log in through WeChat;
                // no password is sent.
                UserApi.editPhone(etCode.getText().toString(), etPhone.getText().toString(), country,new RequestCallback() {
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

                    public void handleResponse(BaseResponseEntity response) {
                        ApiHelper.handleResult(response, new ApiHelper.ResultCallback() {
                            @Override
                            public void onError(String message) {
                                showToast(message);
                            }

                            @Override
                            public void onSuccess() {
                                showToast("修改成功");

                                ModifyPhoneActivity.this.finish();
                            }

                            @Override
                            public void onFailure(String message) {
                                showToast(message);
                            }
                        });
                    }
                });
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }


    //发送验证码
    private void requestSmsCode() {
        // The phone is trimmed and the country id is turned into text, so a country with id 7 is
        // sent as "7"; with no country chosen an empty string is sent.
        AccountApi.updatePhone(etPhone.getText().toString().trim(), country == null ? "" : country.getId() + "", new RequestCallback() {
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

            public void handleResponse(BaseResponseEntity response) {
                ApiHelper.handleResult(response, new ApiHelper.ResultCallback() {
                    // Server-reported failures and errors are ignored here, so only success gives
                    // feedback; transport errors still show a toast through onError above.
                    @Override
                    public void onError(String message) {
                    }

                    @Override
                    public void onSuccess() {
                        showToast("已发送验证码");
                    }

                    @Override
                    public void onFailure(String message) {
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 0 from the country picker is handled; the result code is not checked,
        // so any returned Intent that carries a "country" extra is applied.
        if(requestCode==0){
            if(data!=null && data.hasExtra("country")){
                country = data.getParcelableExtra("country");
                // Looks the views up by id instead of using the injected fields; the area code
                // view has no injected field, and its text gets a leading plus, so area code 44
                // shows as "+44".
                Button btnLocation= (Button) findViewById(R.id.mp_btnLocation);
                btnLocation.setText(country.getCountryName());
                TextView areaView= (TextView) findViewById(R.id.mp_areaCode);
                areaView.setText("+"+country.getCountryAreaCode());
            }
        }
    }
}
