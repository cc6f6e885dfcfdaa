/*
 * Wraps HttpClient so each backend call carries shared session and version parameters and has its
 * JSON reply routed by a status field. get and getWithProgress send through HttpClient.post, while
 * post, postWithProgress and request send through HttpClient.get. Each builds a RequestCallback
 * that adds the common parameters before the caller's prepare runs. Successful replies go to
 * handleResponse, which either hands the parsed JSON to the caller or, for an invalid user, wipes
 * stored login data and opens the login screen.
 */
package com.meltevia.taptip.net;

import android.content.Context;
import android.content.Intent;

import com.meltevia.taptip.activities.LoginActivity;
import com.meltevia.taptip.domain.User;
import com.meltevia.taptip.util.DbHelper;
import com.meltevia.taptip.util.LogUtils;
import com.meltevia.taptip.util.PrefsUtils;
import com.meltevia.taptip.config.AppConfigHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class ApiService {

    /**
     * For this status the caller's callback is not called; handleResponse clears stored login data
     * instead.
     */
    public static final String STATUS_USER_INVALID = "USER_INVALID";

    public static final String STATUS_SYSTEM_ERROR = "SYSTEM_ERROR";

    public static final String STATUS_EXECUTE_SUCCESS = "EXECUTE_SUCCESS";

    public static final String STATUS_EXECUTE_FAIL = "EXECUTE_FAIL";

    public void get(final Context mContext, String url, final ResponseCallback callback) {

        new HttpClient().post(url, new HttpClient.RequestCallback() {
            @Override
            public RequestParams prepare(RequestParams params) {
                // Common parameters go in first, so the caller's prepare can read or override
                // them, and whatever it returns is what is sent.
                params = addCommonParams(params);
                return callback.prepare(params);
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(Object result) {
                handleResponse(result, callback);
            }

            @Override
            public void onError(Object errorMsg) {

                // Failures arrive as a Throwable, or as a message string on cancel, and reach the
                // caller's onSuccess unparsed, so callers must check the object's type.
                callback.onSuccess(errorMsg);
            }

            @Override
            public void onFinished(Object finishedMsg) {

                // xUtils fires onFinished after success, failure or cancel, so the caller's
                // onError receives the completion string at the end of every request.
                callback.onError(finishedMsg);
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {

            }
        });
    }


    public void getWithProgress(final Context mContext, String url, final ProgressCallback callback) {

        new HttpClient().post(url, new HttpClient.RequestCallback() {
            @Override
            public RequestParams prepare(RequestParams params) {
                params = addCommonParams(params);
                return callback.prepare(params);
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(Object result) {

                handleResponse(result, callback);
            }

            @Override
            public void onError(Object errorMsg) {

                callback.onSuccess(errorMsg);
            }

            @Override
            public void onFinished(Object finishedMsg) {

                callback.onError(finishedMsg);
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {

                // Only the progress variants forward progress; get and post leave onLoading empty.
                callback.onLoading(total,current,isDownloading);
            }
        });
    }

    /**
     * A backend call without progress; handed on to post.
     */
    public void request(final Context mContext, String url, final ResponseCallback callback) {
        // post sends through HttpClient.get, so this is an HTTP GET.
        post(mContext, url, callback);
    }

    public void post(final Context mContext, String url, final ResponseCallback callback) {

        new HttpClient().get(url, new HttpClient.RequestCallback() {
            @Override
            public RequestParams prepare(RequestParams params) {
                params = addCommonParams(params);
                return callback.prepare(params);
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(Object result) {

                handleResponse(result, callback);

            }

            @Override
            public void onError(Object errorMsg) {

                callback.onSuccess(errorMsg);
            }

            @Override
            public void onFinished(Object finishedMsg) {

                callback.onError(finishedMsg);
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {

            }
        });
    }

    public void postWithProgress(final Context mContext, String url, final ProgressCallback callback) {

        new HttpClient().get(url, new HttpClient.RequestCallback() {
            @Override
            public RequestParams prepare(RequestParams params) {
                params = addCommonParams(params);
                return callback.prepare(params);
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(Object result) {
                handleResponse(result, callback);

            }

            @Override
            public void onError(Object errorMsg) {
                callback.onSuccess(errorMsg);

            }

            @Override
            public void onFinished(Object finishedMsg) {
                callback.onError(finishedMsg);
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {

                callback.onLoading(total,current,isDownloading);
            }
        });
    }

    /**
     * Values are read from AppConfigHandler on each call, so a request reflects the session stored
     * at that moment. The version code becomes a string by concatenation.
     */
    private RequestParams addCommonParams(RequestParams params) {
        params.addBodyParameter("ticket", AppConfigHandler.getTicket());
        params.addBodyParameter("userId", AppConfigHandler.getUserId());
        params.addBodyParameter("appVersion", AppConfigHandler.getVersionCode() + "");
        params.addBodyParameter("launcherVersion", AppConfigHandler.getAdVersion());
        params.addBodyParameter("os", AppConfigHandler.PLATFORM_ANDROID);
        return params;
    }

    private void handleResponse(Object result, ResponseCallback callback) {

        try {
            // result + "" turns null into the text null, which JSONObject rejects. A JSONException
            // is only printed, so the caller gets no callback for a reply that is not a JSON
            // object.
            JSONObject json = new JSONObject(result + "");
            if (json.has("status")) {

                switch (json.getString("status")) {

                    case STATUS_USER_INVALID:

                        try {
                            // A DbException here is printed, and the login screen still opens.
                            PrefsUtils.clearPreferences(x.app().getApplicationContext());
                            x.getDb(DbHelper.daoConfig).delete(User.class);// 删除数据

                        } catch (DbException e) {
                            e.printStackTrace();
                        }
                        Intent intent = new Intent(x.app().getApplicationContext(), LoginActivity.class);
                        // NEW_TASK is needed to start an activity from the application context,
                        // and CLEAR_TASK drops the existing back stack.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        x.app().startActivity(intent);
                        break;

                    case STATUS_EXECUTE_SUCCESS:
                        if (callback != null) {
                            callback.onJsonSuccess(json);
                        }
                        break;

                    default:
                        // Every other status, including SYSTEM_ERROR, EXECUTE_FAIL and unknown
                        // values, arrives here as the parsed JSONObject rather than the raw
                        // string.
                        callback.onSuccess(json);
                        break;


                }

            } else {

                // A reply without a status field is logged and still passed to onSuccess.
                LogUtils.debug("JsonJ解析失败: "+json);

                callback.onSuccess(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * 封装服务器回调请求
     */
    public interface ResponseCallback {
        /**
         * Receives the parameters with the common ones already added and must return the set to
         * send. HttpClient reads its body parameters at once, so returning null throws before any
         * request starts.
         */
        RequestParams prepare(RequestParams params);

        void onSuccess(Object result);

        void onJsonSuccess(JSONObject result);

        void onError(Object errorMsg);
    }

    public interface ProgressCallback extends ResponseCallback{

        /**
         * Called only from getWithProgress and postWithProgress.
         */
        void onLoading(long total, long current, boolean isDownloading);
    }

}
