/*
 * Runs the phone-number login screen and sends a user who already has a stored user id and ticket
 * straight on to MainActivity. onCreate loads the country list from the config and preselects one;
 * the country button opens a selector whose result replaces that choice in onActivityResult. A
 * login click checks the input, shows a loading animation and calls loginWithCountry on a worker
 * thread. The outcome arrives as LoginEvent objects in onEventMainThread, which store the
 * credentials and open either MainActivity or RegStep2Activity. Forgot-password, registration,
 * old-user and WeChat login are started from the same onClick switch.
 */
package com.meltevia.taptip.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.meltevia.taptip.R;
import com.meltevia.taptip.domain.Country;
import com.meltevia.taptip.events.LoginEvent;
import com.meltevia.taptip.service.AccountService2;
import com.meltevia.taptip.service.ApiClient;
import com.meltevia.taptip.service.ConfigLoader;
import com.meltevia.taptip.service.LoginService;
import com.meltevia.taptip.service.PostService;
import com.meltevia.taptip.util.ActivityNavigator;
import com.meltevia.taptip.util.LogUtils;
import com.meltevia.taptip.util.PrefsUtils;
import com.meltevia.taptip.v2.actvities.ForgotPasswordActivity;
import com.meltevia.taptip.v2.actvities.PrivateFileActivity;
import com.meltevia.taptip.image.KeyboardUtils;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    @ViewInject(R.id.btnLoginByWeixin)
    private View weixinLoginButton;

    @ViewInject(R.id.login_layout_olduser)
    private View oldUserLayout;

    @ViewInject(R.id.btnLocation)
    TextView locationButton;

    @ViewInject(R.id.btnLogin)
    Button loginButton;


    @ViewInject(R.id.checkBox)
    CheckBox agreementCheckBox;

    LoginService loginManager;


    /**
     * Stays null until a country is found in the config or picked in the selector; while it is
     * null the login button does nothing.
     */
    private Country selectedCountry;
    private String pendingText;
    private String pendingValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String userId=PostService.getUserId(getApplicationContext());
        String ticket=PostService.getTicket(getApplicationContext());

        LogUtils.debug("userId: "+userId);
        // the ticket is a login credential, so only its presence is logged
        LogUtils.debug("ticke: "+(TextUtils.isEmpty(ticket) ? "" : "***"));

        // Both values must be non-empty for the stored session to count; a user id with an empty
        // ticket still gets the login screen.
        if(!TextUtils.isEmpty(userId)&&!TextUtils.isEmpty(ticket)) {

            ActivityNavigator.startActivityOptionalFinish(this, MainActivity.class, true);
            finish();
        }

        setContentView(R.layout.activity_login);

        x.view().inject(this);

        loginManager = new LoginService();
        try {
            JSONObject configMap = ConfigLoader.readConfig();

            // The "countrys" array is serialised back to JSON text so that Gson can map it into
            // Country objects.
            List<Country> countries = new Gson().fromJson(configMap.getJSONArray("countrys").toJSONString(), new com.google.gson.reflect.TypeToken<List<Country>>() {
            }.getType());

            // The first country whose name contains "中国" becomes the default, and the loop stops
            // there; an area code of 86 would be shown as "+86".
            for (int i = 0; i < countries.size(); i++) {
                if (countries.get(i).getCountryName().contains("中国")) {
                    selectedCountry = countries.get(i);
                    locationButton.setText(selectedCountry.getCountryName());
                    TextView tv = (TextView) findViewById(R.id.textAreaCode);
                    tv.setText("+" + selectedCountry.getCountryAreaCode());
                    break;
                }

            }
        } catch (Exception r) {
            r.printStackTrace();
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {

        // Switched off before super.onResume() runs, so the flag is already set when the base
        // class resumes.
        setSessionCheckEnabled(false);
        super.onResume();
        locationButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        // Both the login and the WeChat buttons are disabled when clicked; resuming the screen
        // enables them again.
        loginButton.setEnabled(true);

        findViewById(R.id.btnForgotPwd).setOnClickListener(this);
        findViewById(R.id.butReg).setOnClickListener(this);

        findViewById(R.id.btnLoginByWeixin).setEnabled(true);
        findViewById(R.id.btnLoginByWeixin).setOnClickListener(this);

        findViewById(R.id.login_layout_olduser).setEnabled(true);
        findViewById(R.id.login_layout_olduser).setOnClickListener(this);

    }


    @Override
    protected void onPause() {

        super.onPause();

    }


    @Override
    protected void onStop() {
        super.onStop();
        hideLoading();
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.btnLocation:

                ActivityNavigator.startActivityForResult(this, CountrySelectorActivity.class);
                break;
            case R.id.btnLogin:


                KeyboardUtils.hideKeyboard(v);

                // Returns silently, with no toast, when no country could be chosen.
                if (selectedCountry == null)
                    return;

                if (!validateInput())
                    return;

                // The button stays disabled until an onError callback or any LoginEvent enables it
                // again, which blocks double submits.
                v.setEnabled(false);
                // The loading layer appears 50 ms after the click; a hideLoading call made any
                // time after the click runs 100 ms later, so it always lands after this one.
                v.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        showLoading();
                    }
                }, 50);

                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // The fields are read inside the worker thread, after validateInput has
                        // already checked that both are non-empty.
                        String loginName = ((EditText) findViewById(R.id.editAccount)).getText().toString();
                        String loginType = "PHONE";

                        String password = ((EditText) findViewById(R.id.editPassword)).getText().toString();

                        new AccountService2().loginWithCountry(selectedCountry, loginName, loginType, password, new ApiClient.ResultCallback() {

                            @Override
                            public void onStart() {
                            }

                            // Nothing happens here; a successful login is handled only when a
                            // LoginEvent reaches onEventMainThread.
                            @Override
                            public void onSuccess(JSONObject data) {

                            }

                            @Override
                            public void onError(final String errMsg) {

                                // View.post moves the toast and the UI resets onto the main
                                // thread, whatever thread delivers the error.
                                v.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        showToast(errMsg);
                                        hideLoading();
                                        loginButton.setEnabled(true);
                                    }
                                });

                            }
                        });
                    }
                }).start();
                break;


            case R.id.btnForgotPwd:
                ActivityNavigator.startActivityOptionalFinish(this, ForgotPasswordActivity.class, false);
                break;
            case R.id.butReg:

                ActivityNavigator.startActivityOptionalFinish(this, RegActivity.class, false);
                break;

            case R.id.login_layout_olduser:
                ActivityNavigator.startActivityOptionalFinish(this, OldLoginActivity.class, false);

                break;

            case R.id.btnLoginByWeixin:



                // If WeChat is missing, the method returns early and the button stays disabled
                // until onResume runs again.
                v.setEnabled(false);


                IWXAPI api = WXAPIFactory.createWXAPI(x.app(),"YOUR_WECHAT_APP_ID");


                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                // The state value is sent along with the auth request.
                req.state="wechat_sdk_demo_test";

                LogUtils.debug("微信登陸: "+" api");

                if(!api.isWXAppInstalled()){

                    showToast("您未安装微信");
                    return;
                }
                LogUtils.debug("微信登陸: "+" sendReq");

                api.sendReq(req);



                break;
        }
    }

    /**
     * Checks run in order (account, password, agreement box), and only the first failure is shown
     * as a toast. A value made only of spaces is not empty, so it passes.
     */
    private boolean validateInput() {
        String mp = ((EditText) findViewById(R.id.editAccount)).getText().toString();
        if (mp.equals("")) {
            showToast("手机号不能为空");
            return false;
        }
        String pwd = ((EditText) findViewById(R.id.editPassword)).getText().toString();
        if (pwd.equals("")) {
            showToast("密码不能为空");
            return false;
        }
        if(!agreementCheckBox.isChecked()){
            showToast("请阅读隐私条款");
            return false;
        }
        return true;
    }

    /**
     * Waits 100 ms before stopping the animation and hiding the layer. Any exception, such as a
     * missing layer or a drawable that is not an AnimationDrawable, is swallowed, so the call then
     * does nothing.
     */
    private void hideLoading() {

        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    ViewGroup vg = (ViewGroup) findViewById(R.id.loadingLayer);
                    ImageView imgView = (ImageView) vg.getChildAt(0);
                    AnimationDrawable draw = (AnimationDrawable) imgView.getDrawable();
                    draw.stop();
                    ((ViewGroup) findViewById(R.id.loadingLayer)).setVisibility(View.GONE);
                } catch (Exception e) {
                }
            }
        }, 100);
    }

    private void showLoading() {
        try {
            ViewGroup vg = (ViewGroup) findViewById(R.id.loadingLayer);
            ImageView imgView = (ImageView) vg.getChildAt(0);
            // The animation resource is set on every show, so the ImageView's drawable is an
            // AnimationDrawable before the cast on the next line.
            imgView.setImageResource(R.drawable.login_anim);
            final AnimationDrawable draw = (AnimationDrawable) imgView.getDrawable();
            ((ViewGroup) findViewById(R.id.loadingLayer)).setVisibility(View.VISIBLE);
            draw.start();
        } catch (Exception e) {
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 0 is handled. A null intent, a missing "country" extra or a null
        // parcelable leaves the current country and its labels unchanged.
        switch (requestCode) {
            case 0:
                if (null != data) {
                    if (data.hasExtra("country")) {
                        if (data.getParcelableExtra("country") == null)
                            break;
                        selectedCountry = (Country) data.getParcelableExtra("country");
                        locationButton.setText(selectedCountry.getCountryName());
                        TextView tv = (TextView) findViewById(R.id.textAreaCode);
                        tv.setText("+" + selectedCountry.getCountryAreaCode());
                    }
                }
                break;

        }


    }


    /**
     * Takes a View so it fits the onClick handler signature; it opens use_licence.html under
     * ApiClient.BASE_URL in PrivateFileActivity.
     */
    public void privateFile(View v){
        Intent intent = new Intent(LoginActivity.this, PrivateFileActivity.class);
        intent.putExtra("url",ApiClient.BASE_URL + "use_licence.html");
        intent.putExtra("title","隐私条款");

        startActivity(intent);
    }


    @Override
    public void onEventMainThread(Object event) {

        if (event instanceof LoginEvent) {

            //button 恢复正常
            this.getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.btnLogin).setEnabled(true);
                }
            });

            LoginEvent loginEvent = (LoginEvent) event;


            switch (loginEvent.status) {
                case LoginEvent.STATUS_PUBLIC_KEY_FAILED:
                    hideLoading();

                    Toast.makeText(this, loginEvent.msg, Toast.LENGTH_SHORT).show();

                    break;

                case LoginEvent.STATUS_PROFILE_COMPLETED:

                    JSONObject result = (JSONObject) loginEvent.result;


                    // A result without inCountryId, or with an empty one, is treated as a new
                    // account and sent to finish registration.
                    if (!result.containsKey("inCountryId")) {
                        onNewUser(loginEvent);
                    } else {

                        String inCountryId = result.getString("inCountryId");
                        if (TextUtils.isEmpty(inCountryId)) {
                            onNewUser(loginEvent);
                        }
                        else {
                            saveCredentials(loginEvent);


                            hideLoading();




                            // The true flag passed here asks the navigator to finish the login
                            // screen, so back does not return to it once logged in.
                            ActivityNavigator.startActivityOptionalFinish(this, MainActivity.class, true);
                        }
                    }
                    break;

                case LoginEvent.STATUS_NEW_USER:
                    //对新用户
                    onNewUser(loginEvent);
                    break;

                case LoginEvent.STATUS_PROFILE_FAILED:
                    hideLoading();

                    Toast.makeText(this, loginEvent.msg, Toast.LENGTH_SHORT).show();

                    break;
            }
        }
        // Runs for every event delivered on the main thread, whether or not it is a LoginEvent.
        LogUtils.debug("onEventMainThread  " + event.toString());
    }

    /**
     * New users also get their credentials saved, and the login screen stays open under
     * RegStep2Activity.
     */
    private void onNewUser(LoginEvent loginEvent) {
        hideLoading();
        saveCredentials(loginEvent);

        //for user finish reg
        LogUtils.debug("填写注册信息");

        ActivityNavigator.startActivityOptionalFinish(this, RegStep2Activity.class, false);
    }

    /**
     * Reads "id" and "ticket" from the event result and stores them as userId and ticket. commit()
     * writes them synchronously, so the values are saved before the next activity is started.
     */
    private void saveCredentials(LoginEvent loginEvent) {
        JSONObject result = (JSONObject) loginEvent.result;


        String id = result.getString("id");
        String ticket = result.getString("ticket");

        SharedPreferences sharedPreferences = PrefsUtils.getPreferences(getApplicationContext());

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("userId", id);
        editor.putString("ticket", ticket);
        editor.commit();
    }


    @Override
    public void onEventBackgroundThread(Object event) {
        LogUtils.debug("onEventBackgroundThread: " + event.toString());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
