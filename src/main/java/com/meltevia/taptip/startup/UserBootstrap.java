/*
 * Runs startup network calls for the current user through ApiService and can show an ad dialog.
 * initUser first calls uploadDeviceToken, then removePushToken, then sends user/init.co. Each
 * request builds its URL on ApiClient.BASE_URL and passes a ResponseCallback, and every callback
 * method is empty except the init request's onJsonSuccess. The device-token and ad decisions read
 * values stored through AppConfigHandler, and the token check also reads the User row from the
 * local xUtils database.
 */
package com.meltevia.taptip.startup;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.meltevia.taptip.domain.User;
import com.meltevia.taptip.service.ApiClient;
import com.meltevia.taptip.service.PostService;
import com.meltevia.taptip.util.DbHelper;
import com.meltevia.taptip.config.AppConfigHandler;
import com.meltevia.taptip.ui.dialog.AdInfoDialog;
import com.meltevia.taptip.net.ApiService;
import com.pelsarix.util.JsonUtils;

import org.json.JSONObject;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class UserBootstrap {

    /**
     * Issues the token upload and the push removal before the init request. Only a JSON success
     * from user/init.co produces visible output, a short toast.
     */
    public static void initUser(final Activity activity) {
        uploadDeviceToken(activity);
        removePushToken(activity);
        new ApiService().request(activity, ApiClient.BASE_URL + "user/init.co", new ApiService.ResponseCallback() {
            @Override
            public RequestParams prepare(RequestParams params) {
                return params;
            }

            @Override
            public void onSuccess(Object object) {

            }

            @Override
            public void onError(Object error) {

            }

            @Override
            public void onJsonSuccess(JSONObject jsonObject) {
                // The toast text is what JsonUtils.optStringFromKeys returns when given no key
                // names and an empty default. The toast is shown on the activity captured by the
                // callback.
                Toast.makeText(activity, JsonUtils.optStringFromKeys(jsonObject, ""),
                        Toast.LENGTH_SHORT).show();
            }
        });

    }

    public static void removePushToken(final Activity activity) {
        // Skips the request entirely while no user id is stored, so a null or empty id sends
        // nothing.
        if (!TextUtils.isEmpty(AppConfigHandler.getUserId())) {
            new ApiService().request(activity, ApiClient.BASE_URL + "push/remove.co", new ApiService.ResponseCallback() {

                @Override
                public RequestParams prepare(RequestParams params) {
                    // Adds no body parameters, unlike the device-token request.
                    return params;
                }

                @Override
                public void onSuccess(Object object) {
                }

                @Override
                public void onError(Object error) {
                }

                @Override
                public void onJsonSuccess(JSONObject jsonObject) {
                }
            });
        }

    }

    public static void uploadDeviceToken(final Activity activity) {
        try {
            // Looks up the local User row by the id from PostService.getUserId. A missing row
            // gives null, which stops the upload below.
            User user = x.getDb(DbHelper.daoConfig)
                    .findById(User.class,
                            PostService.getUserId(x.app()));
            // Upload only a known token that differs from the stored one
            if (!TextUtils.isEmpty(AppConfigHandler.getPreference(AppConfigHandler.KEY_DEVICE_TOKEN)) && user != null
                    && (user.getDeviceToken() == null || !user.getDeviceToken().equals(AppConfigHandler.getPreference(AppConfigHandler.KEY_DEVICE_TOKEN)))) {
                new ApiService().request(activity, ApiClient.BASE_URL + "user/edit/device.co", new ApiService.ResponseCallback() {
                    @Override
                    public RequestParams prepare(RequestParams params) {
                        // Reads the preference again when the request is prepared rather than
                        // reusing the value checked above.
                        params.addBodyParameter("deviceToken", AppConfigHandler.getPreference(AppConfigHandler.KEY_DEVICE_TOKEN));
                        return params;
                    }

                    @Override
                    public void onSuccess(Object object) {
                    }

                    @Override
                    public void onError(Object error) {
                    }

                    // Nothing in this method writes the token back to the User row. With a token
                    // preference of abc and a row whose token is null, each call sends abc again.
                    @Override
                    public void onJsonSuccess(JSONObject jsonObject) {
                    }
                });
            }
        } catch (DbException e) {
            // A database failure is printed and no upload is attempted.
            e.printStackTrace();
        }
    }

    public static void showAdInfo(final Activity activity, final AdInfoDialog.Callback callback) {
        // With no ad image URL stored, the callback's onClose runs at once, so the callback gets
        // the same close signal without any dialog being built.
        if (TextUtils.isEmpty(AppConfigHandler.getPreference(AppConfigHandler.KEY_AD_IMAGE_URL))) {
            callback.onClose();
        } else {
            // The callback is handed to AdInfoDialog, and this method never calls it on this
            // branch.
            new AdInfoDialog(activity, callback);
        }
    }

}
