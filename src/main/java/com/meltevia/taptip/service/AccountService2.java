/*
 * Handles account work against the server: registration, login, profile edits, the password-reset
 * captcha and follow lists. Registration and both login methods first fetch an RSA public key
 * (uuid, modulus, exponent), encrypt the password with it and send the ciphertext together with
 * that key's uuid, device info and device token. A login whose returned user has both a nickname
 * and a country stores the user in the local database and userId/ticket in shared preferences,
 * then restarts into MainActivity; otherwise it posts a new-user LoginEvent. The update methods
 * read that stored userId and ticket and the locally saved User, so they depend on a login having
 * run first. Results reach the caller through a ResultCallback, EventBus events, or ApiClient's
 * requestSimple/requestWithTag handling.
 */
package com.meltevia.taptip.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.meltevia.taptip.activities.MainActivity;
import com.meltevia.taptip.config.AppConfigHandler;
import com.meltevia.taptip.domain.Country;
import com.meltevia.taptip.domain.User;
import com.meltevia.taptip.events.AppEvent;
import com.meltevia.taptip.events.LoginEvent;
import com.meltevia.taptip.util.DbHelper;
import com.meltevia.taptip.util.LogUtils;
import com.meltevia.taptip.util.PrefsUtils;
import com.meltevia.taptip.util.RsaUtils;

import org.apache.commons.codec.binary.Base64;
import org.greenrobot.eventbus.EventBus;
import org.xutils.common.Callback;
import org.xutils.common.Callback.Cancelable;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.x;

import java.security.PublicKey;

/**
 * Builds each request as RequestParams on ApiClient.BASE_URL and sends it through the inherited
 * requestWithCallback, requestSimple or requestWithTag, so response parsing and threading follow
 * ApiClient.
 */
public class AccountService2 extends ApiClient {

    // 登录接口相关的字段
    public static final String LOGIN_TYPE_PHONE = "PHONE";

    /**
     * Shared by fetchPublicKey and the inner login request of both login methods; each of them
     * overwrites it with its latest handle, so it refers only to the most recent of those
     * requests.
     */
    Cancelable loginCancelable = null;

    /**
     * Two chained requests: the public-key fetch, then doRegister with the key. The caller's
     * callback gets onError for a failed key fetch, a key response missing a field, or a failed
     * registration, and onSuccess with the raw registration response; onStart is never forwarded.
     */
    public void register(final Context context, final String captcha, final String phone,
                         final String password, final int countryId, final int isInternal, final ResultCallback callback) {
        // 获取公钥信息
        RequestParams params = new RequestParams(ApiClient.BASE_URL + "common/public_key.co");
        requestWithCallback(params, new ApiClient.ResultCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(JSONObject results) {
                // req host: /common/public_key.co
                JSONObject encryption = results.getJSONObject("data");
                // All three fields are needed: modulus and exponent rebuild the key, and uuid is
                // sent along so the ciphertext is tied to the key that produced it; if any is
                // missing the request stops here.
                if (encryption.containsKey("uuid") && encryption.containsKey("modulus") && encryption.containsKey("exponent")) {
                    // 加密，然后请求注册接口
                    try {
                        doRegister(
                                context,
                                encryption.getString("uuid"),
                                encryption.getString("modulus"),
                                encryption.getString("exponent"),
                                captcha,
                                phone,
                                password,
                                countryId,
                                isInternal,
                                callback
                        );
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Calls this anonymous callback's own onError, which passes the message on to
                    // the caller's callback below.
                    onError("协议错误!");
                }
            }

            @Override
            public void onError(String err) {
                callback.onError(err);
            }
        });
    }

    /**
     * Runs only from the key-fetch success path in register; it throws before any request is made
     * if encryptPassword fails, and that exception is caught and printed by the caller.
     */
    private void doRegister(final Context context, String uuid, String modulus, String exponent, String captcha,
                            String phone, String password, int countryId, int isInternal, final ResultCallback callback) throws Exception {
        RequestParams params = new RequestParams(ApiClient.BASE_URL + "common/register.co");
        params.addBodyParameter("captcha", captcha); // 短信验证码
        params.addBodyParameter("type", ""); // 类型
        params.addBodyParameter("uuid", uuid); // 公钥的uuid
        params.addBodyParameter("phone", phone); // 用户手机号
        // The ints become form strings by concatenation, e.g. countryId 3 and isInternal 1 are
        // sent as "3" and "1".
        params.addBodyParameter("countryId", countryId + "");
        params.addBodyParameter("isInternal", isInternal + ""); // 是否国内手机号
        // Encrypted with the key fetched moments ago, whose uuid goes out in the same body, so the
        // plaintext password never appears in the request.
        params.addBodyParameter("password", encryptPassword(password, modulus, exponent)); // 加密后的密码
        params.addBodyParameter("device", getDeviceInfo(context));
        params.addBodyParameter("deviceToken", getDeviceToken(context));
        // Sent as "Android" here, while both login methods send "android".
        params.addBodyParameter("osType", "Android");
        requestWithCallback(params, new ResultCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(JSONObject results) {
                callback.onSuccess(results);
            }

            @Override
            public void onError(String err) {
                callback.onError(err);
            }
        });
    }

    /**
     * The context argument is not used; the token comes from AppConfigHandler and may be null if
     * none has been stored.
     */
    @Nullable
    private String getDeviceToken(Context context) {
        return AppConfigHandler.getPreference(AppConfigHandler.KEY_DEVICE_TOKEN);
    }

    /**
     * Produces "Android@<model>@<SDK level>@<device id>", e.g. model X1 on SDK 28 with the id
     * lookup throwing gives "Android@X1@28@NOIMEI"; if getDeviceId returns null the last part
     * becomes the text "null".
     */
    @NonNull
    private String getDeviceInfo(Context context) {
        // Fallback that stays in place when the TelephonyManager lookup or getDeviceId throws, for
        // example without the phone-state permission.
        String deviceId = "NOIMEI";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = telephonyManager.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "Android@" + Build.MODEL + "@" + android.os.Build.VERSION.SDK_INT + "@" + deviceId;
    }

    // 将密码进行公钥加密，并生成base64后返回
    static String encryptPassword(String originalPassword, String modulus, String exponent) throws Exception {
        // 生成公钥
        PublicKey publicKey = RsaUtils.buildPublicKey(modulus, exponent);
        // 加密
        byte[] bytesRaw = RsaUtils.encrypt(originalPassword, publicKey);
        // base64后返回
        return new String(Base64.encodeBase64(bytesRaw), "utf-8");
    }

    // 获取公钥
    public Callback.Cancelable fetchPublicKey() {
        // Blocks the calling thread for 3000 ms before the request starts; an interrupt only ends
        // the wait early, and the request is still sent.
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Unlike the login methods, this does not check for uuid, modulus and exponent; it posts
        // the whole data object with STATUS_PUBLIC_KEY_FETCHED, so subscribers must read those
        // fields themselves.
        loginCancelable = requestWithCallback(new RequestParams(ApiClient.BASE_URL + "common/public_key.co"), new ApiClient.ResultCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(JSONObject results) {
                // 取出公钥信息
                JSONObject encryption = results.getJSONObject("data");
                EventBus.getDefault().post(new LoginEvent("获取公钥成功", LoginEvent.STATUS_PUBLIC_KEY_FETCHED, encryption));
            }

            @Override
            public void onError(String err) {
                // Failures reach listeners only as a LoginEvent with STATUS_PUBLIC_KEY_FAILED and
                // the error text; nothing is returned to a caller.
                EventBus.getDefault().post(new LoginEvent(err, LoginEvent.STATUS_PUBLIC_KEY_FAILED));
            }
        });
        return loginCancelable;
    }

    // 使用帐号登录
    // android使用用户手机号登录
    public Callback.Cancelable loginWithCountry(final Country country, final String loginAccount, final String loginType,
                                                final String password, final ResultCallback callback) {
        // 获取公钥信息
        RequestParams params = new RequestParams(ApiClient.BASE_URL + "common/public_key.co");
        // The key-fetch handle is not kept; only the login request started inside the success
        // branch is stored in loginCancelable.
        requestWithCallback(params, new ApiClient.ResultCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(JSONObject results) {
                JSONObject encryption = results.getJSONObject("data");
                if (encryption.containsKey("uuid") && encryption.containsKey("modulus")
                        && encryption.containsKey("exponent")) {
                    // 加密，然后请求登录接口
                    try {
                        // Has no Context parameter, so device info and token are built from the
                        // application context held by xUtils (x.app()).
                        RequestParams params = new RequestParams(ApiClient.BASE_URL + "common/login.co");
                        params.addBodyParameter("countryId", country.getId() + "");
                        params.addBodyParameter("device", getDeviceInfo(x.app().getApplicationContext()));
                        params.addBodyParameter("deviceToken", getDeviceToken(x.app().getApplicationContext()));
                        params.addBodyParameter("loginAccount", loginAccount); // 登陆帐号
                        params.addBodyParameter("loginType", loginType);
                        params.addBodyParameter("osType", "android");
                        // Encryption happens before the request is sent; if it throws, the catch
                        // below prints the trace and no login request is made.
                        params.addBodyParameter("password", encryptPassword(password,
                                encryption.getString("modulus"), encryption.getString("exponent")));
                        params.addBodyParameter("uuid", encryption.getString("uuid"));
                        loginCancelable = requestWithCallback(params, new ResultCallback() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onSuccess(JSONObject results) {
                                // data: user
                                JSONObject data = results.getJSONObject("data");

                                // The fastjson object is serialized back to text and parsed by
                                // Gson, so User's field names must match the JSON keys of the
                                // login response.
                                User loginUser = new com.google.gson.Gson().fromJson(data.toJSONString(), User.class);
                                LogUtils.debug(loginUser.getNickName() + "   " + loginUser.getInCountry());
                                // A profile counts as complete only when nickname and country are
                                // both non-empty; either way the user row is saved locally, but
                                // only this branch stores the session.
                                if (!TextUtils.isEmpty(loginUser.getNickName()) && !TextUtils.isEmpty(loginUser.getInCountry())) {
                                    try {
                                        DbHelper.saveUser(loginUser);
                                    } catch (DbException e) {
                                        e.printStackTrace();
                                    }
                                    // These keys are the ones getUserId and getTicket read later;
                                    // commit writes synchronously, so they are in place before
                                    // MainActivity starts.
                                    SharedPreferences.Editor editor = PrefsUtils.getPreferences(x.app().getApplicationContext()).edit();
                                    editor.putString("userId", loginUser.getId() + "");
                                    editor.putString("ticket", loginUser.getTicket());
                                    editor.commit();
                                    Intent intent = new Intent(x.app().getApplicationContext(), MainActivity.class);
                                    // NEW_TASK is needed because the activity is started from the
                                    // application context, and CLEAR_TASK drops the existing
                                    // task's activities so the login screens do not stay on the
                                    // back stack.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    x.app().startActivity(intent);
                                } else { // 资料未完成: 先存下用户, 登录界面再去完善资料
                                    try { DbHelper.saveUser(loginUser); } catch (DbException e) { e.printStackTrace(); }
                                    // In this branch userId and ticket are not put into
                                    // preferences, so the profile screen takes them from the
                                    // posted data and passes them to completeProfile explicitly.
                                    EventBus.getDefault().post(new LoginEvent("", LoginEvent.STATUS_NEW_USER, data));
                                }
                            }

                            @Override
                            public void onError(String err) {
                                // A successful login never reaches this callback; it only hears
                                // about errors, while success is signalled by the activity start
                                // or the LoginEvent above.
                                if (callback != null) {
                                    callback.onError(err);
                                }
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (callback != null) {
                        // Reached when the key response lacks uuid, modulus or exponent.
                        callback.onError("通信协议错误");
                    }
                }
            }

            @Override
            public void onError(String err) {
                if (callback != null) {
                    callback.onError(err);
                }
            }
        });
        return loginCancelable;
    }

    // 使用帐号登录
    // android使用用户手机号登录
    public Callback.Cancelable loginWithAccount(final String loginAccount, final String loginType,
                                                final String password, final ResultCallback callback) {

        // 获取公钥信息
        RequestParams params = new RequestParams(ApiClient.BASE_URL + "common/public_key.co");
        requestWithCallback(params, new ApiClient.ResultCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(JSONObject results) {

                JSONObject encryption = results.getJSONObject("data");
                if (encryption.containsKey("uuid") && encryption.containsKey("modulus")
                        && encryption.containsKey("exponent")) {
                    // 加密，然后请求登录接口
                    try {
                        // Same flow as loginWithCountry except that no countryId is sent; changes
                        // to the success handling have to be made in both methods.
                        RequestParams params = new RequestParams(ApiClient.BASE_URL + "common/login.co");
                        params.addBodyParameter("device", getDeviceInfo(x.app().getApplicationContext()));
                        params.addBodyParameter("deviceToken", getDeviceToken(x.app().getApplicationContext()));
                        params.addBodyParameter("loginAccount", loginAccount); // 登陆帐号
                        params.addBodyParameter("loginType", loginType);
                        params.addBodyParameter("osType", "android");
                        params.addBodyParameter("password", encryptPassword(password,
                                encryption.getString("modulus"), encryption.getString("exponent")));
                        params.addBodyParameter("uuid", encryption.getString("uuid"));
                        loginCancelable = requestWithCallback(params, new ResultCallback() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onSuccess(JSONObject results) {
                                //  data: user
                                JSONObject data = results.getJSONObject("data");
                                User loginUser = new com.google.gson.Gson().fromJson(data.toJSONString(), User.class);
                                LogUtils.debug(loginUser.getNickName() + "   " + loginUser.getInCountry());
                                if (!TextUtils.isEmpty(loginUser.getNickName()) && !TextUtils.isEmpty(loginUser.getInCountry())) {
                                    try {
                                        DbHelper.saveUser(loginUser);
                                    } catch (DbException e) {
                                        e.printStackTrace();
                                    }
                                    SharedPreferences.Editor editor = PrefsUtils.getPreferences(x.app().getApplicationContext()).edit();
                                    editor.putString("userId", loginUser.getId() + "");
                                    editor.putString("ticket", loginUser.getTicket());
                                    editor.commit();
                                    Intent intent = new Intent(x.app().getApplicationContext(), MainActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    x.app().startActivity(intent);
                                } else { // 资料未完成: 先存下用户, 登录界面再去完善资料
                                    try { DbHelper.saveUser(loginUser); } catch (DbException e) { e.printStackTrace(); }
                                    EventBus.getDefault().post(new LoginEvent("", LoginEvent.STATUS_NEW_USER, data));
                                }
                            }

                            @Override
                            public void onError(String err) {
                                if (callback != null) {
                                    callback.onError(err);
                                }
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (callback != null) {
                        callback.onError("通信协议错误");
                    }
                }
            }

            @Override
            public void onError(String err) {
                if (callback != null) {
                    callback.onError(err);
                }
            }

        });
        return loginCancelable;
    }

    /**
     * Checks city, then country, then nickname, and stops at the first failure: it posts an
     * AppEvent message and returns null without sending. For example inCity "A" with inCityId ""
     * posts "未选择城市" even if nickName is also empty; sex and ticket are not checked.
     */
    public Cancelable completeProfile(String inCity, String inCityId, String inCountry, String inCountryId,
                                      String nickName, String sex, String ticket, String userId, String avatar) {
        Cancelable result = null;
        if (TextUtils.isEmpty(inCity) || TextUtils.isEmpty(inCityId)) {
            EventBus.getDefault().post(new AppEvent("未选择城市", AppEvent.STATUS_MESSAGE));
        } else if (TextUtils.isEmpty(inCountry) || TextUtils.isEmpty(inCountryId)) {
            EventBus.getDefault().post(new AppEvent("未选择国家", AppEvent.STATUS_MESSAGE));
        } else if (TextUtils.isEmpty(nickName)) {
            EventBus.getDefault().post(new AppEvent("昵称不能为空", AppEvent.STATUS_MESSAGE));
        } else {
            RequestParams params = new RequestParams(ApiClient.BASE_URL + "user/edit.co");
            // The same userId fills both "id" and "userId", as in every user/edit.co request here.
            params.addBodyParameter("id", userId);
            params.addBodyParameter("inCity", inCity);
            params.addBodyParameter("inCityId", inCityId);
            params.addBodyParameter("inCountry", inCountry);
            params.addBodyParameter("inCountryId", inCountryId);
            params.addBodyParameter("nickName", nickName);
            params.addBodyParameter("sex", sex);
            params.addBodyParameter("ticket", ticket);
            params.addBodyParameter("userId", userId);
            // Avatar is optional; when null the field is left out of the body entirely.
            if (avatar != null) {
                params.addBodyParameter("avatar", avatar);
            }
            result = requestWithCallback(params, new ResultCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(JSONObject results) {
                    LogUtils.debug("修改用户信息成功: " + results);
                    // The outcome is reported only through EventBus, as STATUS_PROFILE_COMPLETED
                    // carrying the response data or STATUS_PROFILE_FAILED carrying the error text.
                    EventBus.getDefault().post(new LoginEvent("完善资料成功", LoginEvent.STATUS_PROFILE_COMPLETED, results.get("data")));
                }

                @Override
                public void onError(String err) {
                    LogUtils.debug("修改用户信息失败: " + err);
                    EventBus.getDefault().post(new LoginEvent(err, LoginEvent.STATUS_PROFILE_FAILED));
                }
            });
        }
        return result;
    }


    // 请求找回密码的短信验证码
    public Cancelable requestPasswordCaptcha(String phone, String countryId) {
        // Sends the phone and country with type RETRIEVE_PASSWORD; there is no callback, so the
        // response is handled by ApiClient's requestSimple.
        RequestParams params = new RequestParams(ApiClient.BASE_URL + "common/captcha/phone.co");
        params.addBodyParameter("phone", phone);
        params.addBodyParameter("countryId", countryId);
        params.addBodyParameter("type", "RETRIEVE_PASSWORD");
        return requestSimple(params);
    }

    // api
    // 更新用户信息
    public Cancelable updateUserInfo(Context context, String param, String value) {
        // user/edit.co is sent the full set of profile fields, so this reloads the current user
        // from the local database by the stored userId and resends city, country, sex and nickname
        // along with the one changed field. If no user row exists or any step throws, the trace is
        // printed and null is returned without a request.
        Cancelable result = null;
        try {
            RequestParams params = new RequestParams(ApiClient.BASE_URL + "user/edit.co");
            String userId = getUserId(context);
            // Relies on the row saved at login; the id comes from preferences, so before any login
            // it is "" and no user is found.
            User user = x.getDb(DbHelper.daoConfig).findById(User.class, userId);
            params.addBodyParameter("id", userId); // 用户id
            params.addBodyParameter("inCity", user.getInCity()); // 所在城市
            params.addBodyParameter("inCityId", user.getInCityId() + ""); // 所在城市id
            params.addBodyParameter("inCountry", user.getInCountry()); // 所在国家
            params.addBodyParameter("inCountryId", user.getInCountryId() + ""); // 所在国家id
            // The boolean sex flag is sent as "1" for true and "0" for false.
            params.addBodyParameter("sex", (user.isSex() ? "1" : "0") + ""); // 性别
            params.addBodyParameter("ticket", getTicket(context));
            params.addBodyParameter("userId", userId);
            // Keeps nickName from being added twice: with param "nickName" and value "B" only "B"
            // is sent, and for any other param the stored nickname is sent.
            if (!param.equals("nickName"))
                params.addBodyParameter("nickName", user.getNickName());
            params.addBodyParameter(param, value); // 设置相示的值
            result = requestSimple(params);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    // api
    // 更新用户信息
    public Cancelable updateUserInfo(Context context, String param, String value, ResultCallback callback) {
        Cancelable result = null;
        try {
            RequestParams params = new RequestParams(ApiClient.BASE_URL + "user/edit.co");
            String userId = getUserId(context);
            User user = x.getDb(DbHelper.daoConfig).findById(User.class, userId);

            params.addBodyParameter("id", userId); // 用户id
            params.addBodyParameter("inCity", user.getInCity()); // 所在城市
            params.addBodyParameter("inCityId", user.getInCityId() + ""); // 所在城市id
            params.addBodyParameter("inCountry", user.getInCountry()); // 所在国家
            params.addBodyParameter("inCountryId", user.getInCountryId() + ""); // 所在国家id
            params.addBodyParameter("sex", (user.isSex() ? 1 : 0) + ""); // 性别
            params.addBodyParameter("ticket", getTicket(context));
            params.addBodyParameter("userId", userId);
            if (!param.equals("nickName"))
                params.addBodyParameter("nickName", user.getNickName());
            params.addBodyParameter(param, value); // 设置相示的值

            result = requestWithCallback(params, callback);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Resends the stored profile fields plus schoolId and school; the nickname always comes from
     * the local user row.
     */
    public Cancelable updateSchool(Context context, String schoolId, String schoolName) {
        Cancelable result = null;
        try {
            RequestParams params = new RequestParams(ApiClient.BASE_URL + "user/edit.co");
            String userId = getUserId(context);

            User user = x.getDb(DbHelper.daoConfig).findById(User.class, userId);
            params.addBodyParameter("id", userId); // 用户id
            params.addBodyParameter("inCity", user.getInCity()); // 所在城市
            params.addBodyParameter("inCityId", user.getInCityId() + ""); // 所在城市id
            params.addBodyParameter("inCountry", user.getInCountry()); // 所在国家
            params.addBodyParameter("inCountryId", user.getInCountryId() + ""); // 所在国家id
            params.addBodyParameter("sex", (user.isSex() ? 1 : 0) + ""); // 性别
            params.addBodyParameter("ticket", getTicket(context));
            params.addBodyParameter("userId", userId);
            params.addBodyParameter("nickName", user.getNickName());
            params.addBodyParameter("schoolId", schoolId); // 学校id
            params.addBodyParameter("school", schoolName); // 学校名称
            result = requestSimple(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Callback variant of updateSchool with the same body and the same null return when loading
     * the user or building the request throws.
     */
    public Cancelable updateSchool(Context context, String schoolId, String schoolName, ResultCallback callback) {
        Cancelable result = null;
        try {
            RequestParams params = new RequestParams(ApiClient.BASE_URL + "user/edit.co");
            String userId = getUserId(context);
            User user = x.getDb(DbHelper.daoConfig).findById(User.class, userId);
            params.addBodyParameter("id", userId); // 用户id
            params.addBodyParameter("inCity", user.getInCity()); // 所在城市
            params.addBodyParameter("inCityId", user.getInCityId() + ""); // 所在城市id
            params.addBodyParameter("inCountry", user.getInCountry()); // 所在国家
            params.addBodyParameter("inCountryId", user.getInCountryId() + ""); // 所在国家id
            params.addBodyParameter("sex", (user.isSex() ? 1 : 0) + ""); // 性别
            params.addBodyParameter("ticket", getTicket(context));
            params.addBodyParameter("userId", userId);
            params.addBodyParameter("nickName", user.getNickName());
            params.addBodyParameter("schoolId", schoolId); // 学校id
            params.addBodyParameter("school", schoolName); // 学校名称
            result = requestWithCallback(params, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns "" when no login has stored a user id.
     */
    public static String getUserId(Context context) {
        return PrefsUtils.getPreferences(context).getString("userId", "");
    }

    /**
     * Returns "" when no login has stored a ticket.
     */
    public static String getTicket(Context context) {
        return PrefsUtils.getPreferences(context).getString("ticket", "");
    }

    // 请求未设置地址，url 未被使用
    public Cancelable listFollowPage(String url, String pageNo, String pageSize, final Context context,
                                     String followId) {
        RequestParams params = new RequestParams();
        params.addBodyParameter("followId", followId);
        params.addBodyParameter("pageNo", pageNo); // 页号
        params.addBodyParameter("pageSize", pageSize); // 条数
        params.addBodyParameter("ticket", getTicket(context));
        params.addBodyParameter("userId", getUserId(context));
        return requestSimple(params);
    }

    // 我关注的用户
    public Cancelable listFollows(String pageNo, String pageSize, final Context context, String fansId) {
        // fansId picks whose followed users are listed; userId and ticket from preferences
        // identify the caller, and pageNo and pageSize are passed through as given.
        RequestParams params = new RequestParams(ApiClient.BASE_URL + "follow/follows.co");
        params.addBodyParameter("fansId", fansId);
        params.addBodyParameter("pageNo", pageNo); // 页号
        params.addBodyParameter("pageSize", pageSize); // 条数
        params.addBodyParameter("ticket", getTicket(context));
        params.addBodyParameter("userId", getUserId(context));
        return requestSimple(params);
    }

    // 我的粉丝
    public Cancelable listFans(String pageNo, String pageSize, final Context context, String followId) {
        // followId picks whose fans are listed; paging and session fields work as in listFollows.
        RequestParams params = new RequestParams(ApiClient.BASE_URL + "follow/fans.co");
        params.addBodyParameter("followId", followId);
        params.addBodyParameter("pageNo", pageNo); // 页号
        params.addBodyParameter("pageSize", pageSize); // 条数
        params.addBodyParameter("ticket", getTicket(context));
        params.addBodyParameter("userId", getUserId(context));
        return requestSimple(params);
    }

    /**
     * The logged-in user is sent as both userId and fansId and the target as followId; the tag is
     * handed to requestWithTag, which handles the response.
     */
    public void followUser(final Context context, String userId, String tag) {
        RequestParams params = new RequestParams(ApiClient.BASE_URL + "follow/follow.co");
        params.addBodyParameter("ticket", getTicket(context));
        params.addBodyParameter("userId", getUserId(context));
        params.addBodyParameter("fansId", getUserId(context));
        params.addBodyParameter("followId", userId);
        requestWithTag(params, tag);
    }

}
