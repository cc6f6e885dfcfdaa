/*
 * Posts requests to the app server through xUtils and turns each JSON reply into either a callback
 * or an EventBus event. Each request method first appends the same five client fields to the body,
 * then reads the reply's "status" field. On success it applies extra config from the body and
 * delivers the parsed object. On failure it delivers the "msg" text, and an invalid-user status
 * clears stored preferences and leads toward login. requestWithCallback reports through a
 * ResultCallback, requestWithTag and requestCached post tagged AppEvents, and requestSimple posts
 * untagged ones after storing any user found in the reply. Subclasses build a RequestParams from
 * BASE_URL plus one of the path constants and pass it to one of these methods.
 */
package com.meltevia.taptip.service;

import android.content.Intent;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.meltevia.taptip.activities.LoginActivity;
import com.meltevia.taptip.config.AppConfigHandler;
import com.meltevia.taptip.domain.User;
import com.meltevia.taptip.events.AppEvent;
import com.meltevia.taptip.util.DbHelper;
import com.meltevia.taptip.util.LogUtils;
import com.meltevia.taptip.util.PrefsUtils;

import org.greenrobot.eventbus.EventBus;
import org.xutils.common.Callback;
import org.xutils.common.util.KeyValue;
import org.xutils.ex.DbException;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class ApiClient {

    /**
     * Endpoint paths carry no leading slash, so each is appended directly to BASE_URL. For
     * example, BASE_URL + FOLLOW_PATH gives the base immediately followed by follow/follow.co.
     */
    public static final String FOLLOWS_PATH = "follow/follows.co";
    public static final String FANS_PATH = "follow/fans.co";
    public static final String FOLLOW_PATH = "follow/follow.co";
    public static final String INIT_USER_PATH = "user/init.co";
    public static final String DEVICE_EDIT_PATH ="user/edit/device.co";
    public static final String REMOVE_PUSH_PATH = "push/remove.co";
    public static final String MESSAGE_LIST_PATH = "message/list.co";
    /**
     * Reads the JVM system property taptip.server when it is set, and uses the fixed default
     * otherwise. The value must keep its trailing slash, because every path is concatenated to it
     * without a separator.
     */
    public static final String BASE_URL = System.getProperty("taptip.server", "https://www.app-server.example/");

    public static final String PUBLIC_KEY_PATH = "common/public_key.co";
    public static final String LOGIN_PATH = "common/login.co";
    public static final String CONFIG_PATH = "common/config.co";
    public static final String REGISTER_PATH = "common/register.co";
    public static final String PHONE_CAPTCHA_PATH = "common/captcha/phone.co";
    public static final String USER_EDIT_PATH = "user/edit.co";
    public static final String POST_LIST_PATH = "post/list.co";
    public static final String POST_GET_PATH = "post/get.co";
    public static final String POST_REMOVE_PATH = "post/remove.co";
    /**
     * The four STATUS_ values are compared exactly against the reply's "status" string in every
     * response switch below. Any other value falls through to the default branch.
     */
    public static final String STATUS_USER_INVALID = "USER_INVALID";
    public static final String STATUS_SYSTEM_ERROR = "SYSTEM_ERROR";
    public static final String STATUS_EXECUTE_SUCCESS = "EXECUTE_SUCCESS";
    public static final String STATUS_EXECUTE_FAIL = "EXECUTE_FAIL";
    public static final String POST_GOOD_PATH = "post/good.co";
    public static final String POST_UNGOOD_PATH = "post/un_good.co";
    public static final String RESET_PASSWORD_PATH = "common/reset/password.co";
    public static final String POST_PUBLISH_PATH = "post/post.co";
    /**
     * Follows the same override. When taptip.server is set, the image root is that base plus
     * "images/", so a base of X/ gives X/images/; otherwise a separate fixed image host is used.
     * Like BASE_URL, it is computed once, at class initialization.
     */
    public static final String IMAGE_BASE_URL = System.getProperty("taptip.server") != null ? BASE_URL + "images/" : "http://images.app-server.example/";
    /**
     * Holds the same path string as USER_EDIT_PATH, so both constants reach one endpoint.
     */
    public static final String USER_EDIT_PROFILE_PATH = "user/edit.co";
    public static final String POST_COLLECT_PATH= "post/collect.co";
    public static final String POST_UNCOLLECT_PATH= "post/un_collect.co";
    public static final String COMMENT_PATH = "comment/comment.co";
    public static final String COMMENT_LIST_PATH = "comment/list.co";

    public static final String COMMENT_GOOD_PATH = "comment/good.co";
    public static final String COMMENT_UNGOOD_PATH = "comment/un_good.co";

    /**
     * Appends the ticket, userId, appVersion, launcherVersion and os fields to params and returns
     * the same object for chaining. The version code is turned into text by concatenating it with
     * an empty string. The request methods below append this identical set inline.
     */
    private RequestParams addCommonParams(RequestParams params) {
        params.addBodyParameter("ticket",AppConfigHandler.getTicket());
        params.addBodyParameter("userId",AppConfigHandler.getUserId());
        params.addBodyParameter("appVersion", ""+AppConfigHandler.getVersionCode());
        params.addBodyParameter("launcherVersion", AppConfigHandler.getAdVersion());
        params.addBodyParameter("os", AppConfigHandler.PLATFORM_ANDROID);
        return params;
    }

    /**
     * Receives the outcome of requestWithCallback. onStart fires when xUtils starts the request,
     * and onSuccess gets the whole parsed reply only for EXECUTE_SUCCESS. onError gets the
     * server's "msg", an HTTP code plus body, or a fixed failure text.
     */
    public interface ResultCallback {
        void onStart();
        void onSuccess(JSONObject jsonObject);
        void onError(String error);
    }

    /**
     * Modifies params in place by adding the common fields, then returns the xUtils Cancelable so
     * the caller can cancel the request.
     */
    protected Callback.Cancelable requestWithCallback(final RequestParams params,final ResultCallback callback) {
        params.addBodyParameter("ticket",AppConfigHandler.getTicket());
        params.addBodyParameter("userId",AppConfigHandler.getUserId());
        params.addBodyParameter("appVersion",""+AppConfigHandler.getVersionCode());
        params.addBodyParameter("launcherVersion",AppConfigHandler.getAdVersion());
        params.addBodyParameter("os",AppConfigHandler.PLATFORM_ANDROID);
        return x.http().post(params, new Callback.ProgressCallback<String>() {
            @Override
            public void onLoading(long total, long current, boolean isDownloading) {

            }

            @Override
            public void onSuccess(String s) {
                LogUtils.debug("\n请求成功:\n"+params.getUri().toLowerCase()+"\n"+s);
                // Parses the whole body as one JSON object. The switch below relies on "status",
                // when present, being a string.
                JSONObject jsonObject = JSON.parseObject(s);
                if (jsonObject.containsKey("status")) {
                    switch (jsonObject.getString("status")) {
                        case STATUS_EXECUTE_SUCCESS: {
                            // Config is applied before the callback runs, so code in onSuccess
                            // already sees any values carried in this reply.
                            AppConfigHandler.applyExtraConfig(s);
                            if(callback != null) {
                                callback.onSuccess(jsonObject);
                            }
                        }
                        break;
                        case STATUS_SYSTEM_ERROR: {
                            // SYSTEM_ERROR and EXECUTE_FAIL are handled the same way here: the
                            // server's "msg" text is passed to onError.
                            callback.onError(jsonObject.getString("msg"));
                        }
                        break;
                        case STATUS_EXECUTE_FAIL: {
                            callback.onError(jsonObject.getString("msg"));
                        }
                        break;
                        // An invalid user causes stored preferences and all User rows to be
                        // removed and the login screen to be opened. The ResultCallback receives
                        // no call at all in this case.
                        case STATUS_USER_INVALID: {
                            try {
                                PrefsUtils.clearPreferences(x.app().getApplicationContext());
                                x.getDb(DbHelper.daoConfig).delete(User.class);
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                            Intent intent = new Intent(x.app().getApplicationContext(),LoginActivity.class);
                            // NEW_TASK is needed because the activity is started from the
                            // application context rather than from an Activity. CLEAR_TASK removes
                            // the existing back stack, so the user cannot navigate back to the
                            // earlier screens.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            x.app().startActivity(intent);
                        }
                        break;
                        default:
                            callback.onError(jsonObject.getString("msg"));
                            break;
                    }
                } else {
                    // A reply without "status" is treated as a network failure: onError below gets
                    // a null exception and passes on the fixed failure text.
                    onError(null, false);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (ex != null) {
                    LogUtils.debug("\n请求失败:" + ex.getMessage());
                    if (ex instanceof HttpException) {
                        HttpException httpException = (HttpException) ex;
                        if(callback != null) {
                            // The message is the HTTP error code, two spaces, then the response
                            // body; for example, a 500 with body "busy" gives "500  busy".
                            callback.onError(httpException.getErrorCode() + "  " + httpException.getResult());
                        }
                    } else {
                        if (callback != null) {
                            callback.onError("网络请求失败!");
                        }
                    }
                } else {
                    callback.onError("网络请求失败!");
                    LogUtils.debug("ex is null");
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }

            @Override
            public void onWaiting() {

            }

            @Override
            public void onStarted() {
                // onStart runs on xUtils' started event, before any reply arrives, and the request
                // URI is logged after it.
                if(callback != null) {
                    callback.onStart();
                }
                LogUtils.debug("发起请求: " + params.getUri());
            }
        });
    }

    /**
     * Works like requestWithTag but uses an xUtils CacheCallback. A cached body and a fresh body
     * both go through processResponse, so subscribers get the same AppEvent shapes from either
     * source. Results reach callers only through EventBus, tagged with tag.
     */
    protected Callback.Cancelable requestCached(RequestParams params, String tag,boolean fromCache) {
        params.addBodyParameter("ticket",AppConfigHandler.getTicket());
        params.addBodyParameter("userId",AppConfigHandler.getUserId());
        params.addBodyParameter("appVersion",""+AppConfigHandler.getVersionCode());
        params.addBodyParameter("launcherVersion",AppConfigHandler.getAdVersion());
        params.addBodyParameter("os",AppConfigHandler.PLATFORM_ANDROID);
        return x.http().post(params, new Callback.CacheCallback<String>() {
            @Override
            public void onSuccess(String s) {
                handleSuccess(s);
            }

            @Override
            public boolean onCache(String s) {
                // Returning true accepts the cached body once it has been processed exactly like a
                // network reply.
                return handleCache(s);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (ex != null) {
                    LogUtils.debug("\n请求失败:" + ex.getMessage());
                    if(ex instanceof HttpException) {
                        HttpException httpException = (HttpException) ex;
                        // An HTTP failure posts the exception message as a STATUS_MESSAGE event
                        // under the request's tag. Any other exception, or a null one, posts a
                        // fixed connection-failure text.
                        EventBus.getDefault().post(new AppEvent(tag,httpException.getMessage(),AppEvent.STATUS_MESSAGE));
                    } else {
                        EventBus.getDefault().post(new AppEvent(tag,"网络连接失败",AppEvent.STATUS_MESSAGE));
                    }
                } else {
                    EventBus.getDefault().post(new AppEvent(tag,"网络连接失败",AppEvent.STATUS_MESSAGE));
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }

            public void handleSuccess(String result) {
                LogUtils.debug("request onSuccess");
                processResponse(result);
            }

            public boolean handleCache(String result) {
                LogUtils.debug("request onCache");
                handleSuccess(result);
                return true;
            }

            private void processResponse(String body) {
                LogUtils.debug(tag+"\n请求成功:\n"+params.getUri().toLowerCase()+"\n"+body);
                JSONObject jsonObject = JSON.parseObject(body);
                if(jsonObject.containsKey("status")){
                    switch (jsonObject.getString("status")) {
                        case STATUS_EXECUTE_SUCCESS:
                        {
                            // The success event is posted before applyExtraConfig runs.
                            // Subscribers that EventBus calls on the posting thread therefore
                            // still see the config from before this reply.
                            EventBus.getDefault().post(new AppEvent(tag,"",AppEvent.STATUS_NETWORK_SUCCESS,jsonObject));
                            AppConfigHandler.applyExtraConfig(body);
                        }
                        break;
                        case STATUS_SYSTEM_ERROR:
                        {
                            // SYSTEM_ERROR becomes a toast event, while EXECUTE_FAIL becomes a
                            // message event; both carry the server's "msg".
                            EventBus.getDefault().post(new AppEvent(tag,jsonObject.getString("msg"),AppEvent.STATUS_TOAST));
                        }
                        break;
                        case STATUS_EXECUTE_FAIL:
                        {
                            EventBus.getDefault().post(new AppEvent(tag,jsonObject.getString("msg"),AppEvent.STATUS_MESSAGE));
                        }
                        break;
                        case STATUS_USER_INVALID:
                        {
                            SharedPreferences sharedPreferences = PrefsUtils.getPreferences(x.app().getApplicationContext());
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            // commit writes the cleared preferences synchronously, so they are
                            // already empty when the login-required event is handled. Unlike
                            // requestWithCallback, this path leaves User rows in the database and
                            // starts no activity.
                            editor.clear();
                            editor.commit();
                            // The login-required event is posted with an empty tag rather than the
                            // request's tag.
                            EventBus.getDefault().post(new AppEvent("",AppEvent.STATUS_LOGIN_REQUIRED));
                        }
                        break;
                        default:
                            // An unrecognised status posts nothing, so subscribers get no event
                            // for that request.
                            break;
                    }
                } else {
                    // A reply without "status" reuses the outer onError with a null exception,
                    // which produces the connection-failure event.
                    onError(null,false);
                }
            }

        });
    }

    /**
     * Sends params and reports every outcome as an AppEvent carrying tag, so a subscriber can tell
     * which of its requests answered. Status handling matches processResponse in requestCached,
     * including posting the success event before applying config.
     */
    protected Callback.Cancelable requestWithTag(RequestParams params, final String tag) {
        params.addBodyParameter("ticket",AppConfigHandler.getTicket());
        params.addBodyParameter("userId",AppConfigHandler.getUserId());
        params.addBodyParameter("appVersion",""+AppConfigHandler.getVersionCode());
        params.addBodyParameter("launcherVersion",AppConfigHandler.getAdVersion());
        params.addBodyParameter("os",AppConfigHandler.PLATFORM_ANDROID);
        return x.http().post(params, new Callback.ProgressCallback<String>() {
            @Override
            public void onLoading(long total, long current, boolean isDownloading) {

            }

            @Override
            public void onSuccess(String s) {
                LogUtils.debug(tag+"\n请求成功:\n"+params.getUri().toLowerCase()+"\n"+s);
                JSONObject jsonObject = JSON.parseObject(s);
                if(jsonObject.containsKey("status")){
                    switch (jsonObject.getString("status")) {
                        case STATUS_EXECUTE_SUCCESS:
                        {
                            EventBus.getDefault().post(new AppEvent(tag,"",AppEvent.STATUS_NETWORK_SUCCESS,jsonObject));
                            AppConfigHandler.applyExtraConfig(s);
                        }
                        break;
                        case STATUS_SYSTEM_ERROR:
                        {
                            EventBus.getDefault().post(new AppEvent(tag,jsonObject.getString("msg"),AppEvent.STATUS_TOAST));
                        }
                        break;
                        case STATUS_EXECUTE_FAIL:
                        {
                            EventBus.getDefault().post(new AppEvent(tag,jsonObject.getString("msg"),AppEvent.STATUS_MESSAGE));
                        }
                        break;
                        case STATUS_USER_INVALID:
                        {
                            SharedPreferences sharedPreferences = PrefsUtils.getPreferences(x.app().getApplicationContext());
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.clear();
                            editor.commit();
                            EventBus.getDefault().post(new AppEvent("",AppEvent.STATUS_LOGIN_REQUIRED));
                        }
                        break;
                        default:
                            break;
                    }
                } else {
                    onError(null,false);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (ex != null) {
                    LogUtils.debug("\n请求失败:" + ex.getMessage());
                    if(ex instanceof HttpException) {
                        HttpException httpException = (HttpException) ex;
                        // Failure events use the same tag as success events, so one subscriber
                        // filter receives both.
                        EventBus.getDefault().post(new AppEvent(tag,httpException.getMessage(),AppEvent.STATUS_MESSAGE));
                    } else {
                        EventBus.getDefault().post(new AppEvent(tag,"网络连接失败",AppEvent.STATUS_MESSAGE));
                    }
                } else {
                    EventBus.getDefault().post(new AppEvent(tag,"网络连接失败",AppEvent.STATUS_MESSAGE));
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }

            @Override
            public void onWaiting() {

            }

            @Override
            public void onStarted() {
                LogUtils.debug("发起请求: " + params.getUri());
                // Logs each string parameter as key --> value once the request starts, including
                // the five common fields appended above.
                for(KeyValue keyValue : params.getStringParams()) {
                    LogUtils.debug(keyValue.key+" --> "+keyValue.value);
                }
            }
        });
    }

    /**
     * An untagged variant: its events use the AppEvent constructors without a tag, and any "data"
     * object in the reply is stored as a User before the status is handled.
     */
    protected Callback.Cancelable requestSimple(RequestParams params) {
        params.addBodyParameter("ticket",AppConfigHandler.getTicket());
        params.addBodyParameter("userId",AppConfigHandler.getUserId());
        params.addBodyParameter("appVersion",""+AppConfigHandler.getVersionCode());
        params.addBodyParameter("launcherVersion",AppConfigHandler.getAdVersion());
        params.addBodyParameter("os",AppConfigHandler.PLATFORM_ANDROID);
        return x.http().post(params, new Callback.ProgressCallback<String>() {
            @Override
            public void onLoading(long total, long current, boolean isDownloading) {

            }

            @Override
            public void onSuccess(String s) {
                LogUtils.debug("\n请求成功:\n"+params.getUri().toLowerCase()+"\n"+s);
                JSONObject jsonObject = JSON.parseObject(s);
                try {
                    // Runs whatever the status is, so a User is saved for any reply whose "data"
                    // maps to one. A missing "data" throws inside the try and is swallowed.
                    User user = JSON.parseObject(jsonObject.getJSONObject("data").toJSONString(),User.class);
                    // saveOrUpdate replaces an existing row with the same key instead of adding a
                    // second one.
                    x.getDb(DbHelper.daoConfig).saveOrUpdate(user);
                } catch (Exception e) {
                    // the response may carry no user data
                }
                if(jsonObject.containsKey("status")){
                    switch (jsonObject.getString("status")) {
                        case STATUS_EXECUTE_SUCCESS:
                        {
                            // Here config is applied before the success event is posted, the
                            // reverse of the order in requestWithTag and requestCached.
                            AppConfigHandler.applyExtraConfig(s);
                            EventBus.getDefault().post(new AppEvent("",AppEvent.STATUS_NETWORK_SUCCESS,jsonObject));
                        }
                        break;
                        case STATUS_SYSTEM_ERROR:
                        {
                            EventBus.getDefault().post(new AppEvent(jsonObject.getString("msg"),AppEvent.STATUS_TOAST));
                        }
                        break;
                        case STATUS_EXECUTE_FAIL:
                        {
                            EventBus.getDefault().post(new AppEvent(jsonObject.getString("msg"),AppEvent.STATUS_MESSAGE));
                        }
                        break;
                        case STATUS_USER_INVALID:
                        {
                            SharedPreferences sharedPreferences = PrefsUtils.getPreferences(x.app().getApplicationContext());
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.clear();
                            editor.commit();
                            EventBus.getDefault().post(new AppEvent("",AppEvent.STATUS_LOGIN_REQUIRED));
                        }
                        break;
                        default:
                            break;
                    }
                } else {
                    onError(null,false);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (ex != null) {
                    LogUtils.debug("\n请求失败:" + ex.getMessage());
                    if(ex instanceof HttpException) {
                        HttpException httpException = (HttpException) ex;
                        EventBus.getDefault().post(new AppEvent(httpException.getMessage(),AppEvent.STATUS_MESSAGE));
                    } else {
                        EventBus.getDefault().post(new AppEvent("网络连接失败",AppEvent.STATUS_MESSAGE));
                    }
                } else {
                    EventBus.getDefault().post(new AppEvent("网络连接失败",AppEvent.STATUS_MESSAGE));
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }

            @Override
            public void onWaiting() {

            }

            @Override
            public void onStarted() {
                LogUtils.debug("发起请求: " + params.getUri());
                for(KeyValue keyValue : params.getStringParams()) {
                    LogUtils.debug(keyValue.key+" --> "+keyValue.value);
                }
            }
        });
    }

}
