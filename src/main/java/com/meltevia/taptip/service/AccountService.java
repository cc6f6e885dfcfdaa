/*
 * Sends account requests to the server through the inherited ApiClient helpers: registration, a
 * public-key fetch, and a two-step login. Results go back either as AppEvent posts on the default
 * EventBus or through a caller-supplied ResultCallback. Passwords go out only in the form
 * encryptPassword produces: an RSA encryption under a key built from a modulus and exponent the
 * server returned, then Base64. Login needs two calls in order. prepareLogin fetches the key data
 * (uuid, modulus, exponent) and hands it to the callback, and login then builds the encrypted
 * request from that same object. loginCall holds the handle of whichever of those two requests
 * started last.
 */
package com.meltevia.taptip.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.meltevia.taptip.activities.RegActivity;
import com.meltevia.taptip.activities.RegStep2Activity;
import com.meltevia.taptip.config.AppConfigHandler;
import com.meltevia.taptip.domain.Country;
import com.meltevia.taptip.domain.User;
import com.meltevia.taptip.events.AppEvent;
import com.meltevia.taptip.util.ActivityNavigator;
import com.meltevia.taptip.util.DbHelper;
import com.meltevia.taptip.util.LogUtils;
import com.meltevia.taptip.util.RsaUtils;

import java.security.interfaces.RSAPublicKey;

import org.apache.commons.codec.binary.Base64;
import org.greenrobot.eventbus.EventBus;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;

public class AccountService extends ApiClient {

    /**
     * Candidate values for the loginType argument, which login forwards unchanged in the loginType
     * body field.
     */
    public final static String LOGIN_TYPE_PHONE = "PHONE";
    public final static String LOGIN_TYPE_EMAIL = "EMAIL";

    /**
     * Written by both prepareLogin and login, so it holds the most recent request handle. login
     * returns it even when it started no request of its own, in which case the caller gets the
     * previous handle or null.
     */
    org.xutils.common.Callback.Cancelable loginCall = null;


    public void register(
            String device,
            String deviceToken, String uuid, String modulus, String exponent,
            String captcha,
            String loginAccount,
            String password, int countryId, int isInternal) {

        // Registration form for common/register.co. The uuid, modulus and exponent arguments are
        // the three fields fetchPublicKey requires in the key response. No handle is returned, and
        // the outcome arrives only as an EventBus event.
        RequestParams requestParams = new RequestParams(ApiClient.BASE_URL + "common/register.co");

        requestParams.addBodyParameter("captcha", captcha);
        requestParams.addBodyParameter("type", "");
        requestParams.addBodyParameter("uuid", uuid);

        // The login account is sent under the "phone" field whatever its kind, and type is sent
        // empty.
        requestParams.addBodyParameter("phone", loginAccount);

        // Body parameters are strings, so integers are concatenated with "", e.g. countryId 86
        // becomes "86" and isInternal 1 becomes "1".
        requestParams.addBodyParameter("countryId", countryId + "");
        requestParams.addBodyParameter("isInternal", isInternal + "");

        try {
            requestParams.addBodyParameter("password", encryptPassword(password, modulus, exponent));
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new AppEvent("系统错误", AppEvent.STATUS_MESSAGE));
        }
        requestParams.addBodyParameter("device", device);
        requestParams.addBodyParameter("deviceToken", deviceToken);

        // Same fixed osType value that login sends.
        requestParams.addBodyParameter("osType", "Android");

        requestWithCallback(requestParams, new ResultCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(JSONObject result) {
                // On success the response's data object travels as the payload of a
                // STATUS_NETWORK_SUCCESS event. Errors arrive as STATUS_MESSAGE events carrying
                // the error text.
                JSONObject data = result.getJSONObject("data");
                AppEvent appEvent = new AppEvent("注册成功", AppEvent.STATUS_NETWORK_SUCCESS, data);
                EventBus.getDefault().post(appEvent);
            }

            @Override
            public void onError(String errorMsg) {
                EventBus.getDefault().post(new AppEvent(errorMsg, AppEvent.STATUS_MESSAGE));
            }
        });
    }

    /**
     * type=PHONE
     * type=EMAIL
     * 登录
     * 获取公钥
     */
    public Callback.Cancelable fetchPublicKey(final Context context, final String loginAccount, final String loginType, final String password, final int countryId, final int isInternal) {
        // Asks common/public_key.co for the key data that register and login need. The result is
        // published on the EventBus rather than passed to a callback, and the returned handle
        // allows cancelling.
        RequestParams requestParams = new RequestParams(ApiClient.BASE_URL + "common/public_key.co");

        Callback.Cancelable cancelable = requestWithCallback(requestParams, new ApiClient.ResultCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(com.alibaba.fastjson.JSONObject result) {

                final JSONObject data = result.getJSONObject("data");
                // All three of uuid, modulus and exponent must be present before the data is
                // published as a success event. If any is missing, only a protocol-error message
                // event is posted.
                if (data.containsKey("uuid") && data.containsKey("modulus") && data.containsKey("exponent")) {

                    try {
                        EventBus.getDefault().post(new AppEvent("010101", AppEvent.STATUS_NETWORK_SUCCESS, data));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    EventBus.getDefault().post(new AppEvent("协议错误!", AppEvent.STATUS_MESSAGE));
                }

            }

            @Override
            public void onError(String errorMsg) {
                EventBus.getDefault().post(new AppEvent(errorMsg, AppEvent.STATUS_MESSAGE));
            }
        });
        return cancelable;
    }

    @Nullable
    public static String getUniqueId(Context context) {
        // Reads the stored device token from AppConfigHandler under KEY_DEVICE_TOKEN. It is marked
        // Nullable because nothing may have been stored yet.
        return AppConfigHandler.getPreference(AppConfigHandler.KEY_DEVICE_TOKEN);
    }


    @NonNull
    public static String getDeviceInfo(Context context) {
        //手机标识  Build.MODEL  + 设备号

        String deviceId = "NOIMEI";
        try {
            // If this lookup throws, for example a SecurityException without phone-state
            // permission, deviceId keeps "NOIMEI". If getDeviceId returns null, string
            // concatenation below inserts the text "null".
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            deviceId = tm.getDeviceId();

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Joins four parts with "@", e.g. "Android@<model>@23@NOIMEI" on SDK level 23 when the
        // device id could not be read.
        String deviceInfo = "Android@" + Build.MODEL + "@" + Build.VERSION.SDK_INT + "@" + deviceId;

        return deviceInfo;
    }


    private String encryptPassword(String password, String modulusStr, String exponentStr) throws Exception {

        // RsaUtils builds the public key from the server's modulus and exponent strings. Any
        // failure here or in encryption propagates as an Exception to the caller.
        RSAPublicKey publicKey = RsaUtils.buildPublicKey(modulusStr, exponentStr);

        //公钥加密
        byte[] encrypted = RsaUtils.encrypt(password, publicKey);

        // commons-codec produces ASCII Base64 bytes, which decode unchanged as UTF-8 into the
        // string that is sent.
        byte[] enBase64 = Base64.encodeBase64(encrypted);

        String encoded = new String(enBase64, "utf-8");
        LogUtils.debug("  \nbase64: \n" + encoded);


        return encoded;
    }

    /**
     * 首先加载公钥  然后加密登录
     */
    public Callback.Cancelable prepareLogin(final android.content.Context context, final Country country, final String loginAccount, final String loginType, final String password, final ResultCallback callback) {
        Callback.Cancelable cancelable = null;

        // Checks run in order: country, then account, then password. The first failure goes
        // synchronously to callback.onError and the method returns null without any request.
        if (country == null) {//国家
            callback.onError("请选择国家");
        } else if (TextUtils.isEmpty(loginAccount)) {
            callback.onError("账号不能为空");
        } else if (TextUtils.isEmpty(password)) {
            callback.onError("密码不能为空");
        } else {


            RequestParams requestParams = new RequestParams(ApiClient.BASE_URL + "common/public_key.co");

            // Stored in loginCall as well as returned, so this key fetch shares the handle slot
            // with the login request that follows.
            loginCall = requestWithCallback(requestParams, new ApiClient.ResultCallback() {


                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(JSONObject result) {
                    // Unlike fetchPublicKey, nothing checks the three key fields here; login
                    // performs that check on the object it receives.
                    final JSONObject data = result.getJSONObject("data");

                    try {
                        // Waits 500 ms on whichever thread delivers onSuccess before passing the
                        // data object to the caller's callback.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    callback.onSuccess(data);


                }

                @Override
                public void onError(String errorMsg) {
                    callback.onError(errorMsg);
                }
            });

            cancelable = loginCall;
        }

        return cancelable;
    }

    /**
     * 登录
     */
    public Callback.Cancelable login(final JSONObject data, final Country country, final android.content.Context context, final String loginAccount, final String loginType, final String password, final ResultCallback callback) {
        // Expects the data object from prepareLogin. If any of uuid, modulus or exponent is
        // missing, callback.onError runs synchronously and no request is made.
        if (data.containsKey("uuid") && data.containsKey("modulus") && data.containsKey("exponent")) {

            try {
                final RequestParams requestParams = new RequestParams(ApiClient.BASE_URL + "common/login.co");

                // country must be non-null here, since getId is called on it; prepareLogin rejects
                // a null country earlier.
                requestParams.addBodyParameter("countryId", country.getId() + "");
                requestParams.addBodyParameter("device", getDeviceInfo(context));
                requestParams.addBodyParameter("deviceToken", getUniqueId(context));
                requestParams.addBodyParameter("loginAccount", loginAccount);
                requestParams.addBodyParameter("loginType", loginType);
                requestParams.addBodyParameter("osType", "Android");
                // Any exception while building or sending this request, including one from
                // encryptPassword, is caught by the outer catch. In that case the callback is not
                // invoked.
                requestParams.addBodyParameter("password", encryptPassword(password, data.getString("modulus"), data.getString("exponent")));
                requestParams.addBodyParameter("uuid", data.getString("uuid"));

                loginCall = requestWithCallback(requestParams, new ApiClient.ResultCallback() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(JSONObject result) {

                        final JSONObject data = result.getJSONObject("data");

                        // Gson maps the response data onto User by re-serialising the fastjson
                        // object to a JSON string.
                        User user = new com.google.gson.Gson().fromJson(data.toJSONString(), User.class);
                        LogUtils.debug(user.getNickName() + "   " + user.getInCountry());
                        // An empty nickname or inCountry sends the user to RegStep2Activity
                        // without finishing the current screen. In that branch the user is not
                        // saved and the callback is not called.
                        if (TextUtils.isEmpty(user.getNickName()) || TextUtils.isEmpty(user.getInCountry())) {//没有补充资料
                            //跳到 补充资料
                            LogUtils.debug("填写注册信息");

                            Intent intent = new Intent(context, RegActivity.class);
                            intent.putExtra("page", 1);
                            // context is cast to Activity, so login must be given an Activity
                            // context on this path or the cast throws.
                            ActivityNavigator.startActivityOptionalFinish((Activity) context, RegStep2Activity.class, false);

                        } else {
                            try {
                                // A database failure is only printed; the callback below still
                                // receives success.
                                DbHelper.saveUser(user);
                            } catch (org.xutils.ex.DbException e) {
                                e.printStackTrace();
                            }
                            // The callback gets the raw data object, not the mapped User.
                            callback.onSuccess(data);
                        }
                    }

                    @Override
                    public void onError(String errorMsg) {
                        callback.onError(errorMsg);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {

            callback.onError("协议错误!");
        }

        return loginCall;
    }

}
