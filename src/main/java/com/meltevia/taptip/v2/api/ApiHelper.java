/*
 * Creates Retrofit services for ApiClient.BASE_URL that parse JSON with Gson and return RxJava
 * Observables, then routes each parsed reply by its status to a ResultCallback method or, for an
 * invalid user, to a forced logout.
 */
package com.meltevia.taptip.v2.api;

import android.content.Intent;

import com.meltevia.taptip.activities.LoginActivity;
import com.meltevia.taptip.domain.User;
import com.meltevia.taptip.service.ApiClient;
import com.meltevia.taptip.util.DbHelper;
import com.meltevia.taptip.util.PrefsUtils;
import com.meltevia.taptip.v2.domain.BaseResponseEntity;

import org.xutils.ex.DbException;
import org.xutils.x;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the v2 Retrofit services and sorts their replies by status.
 */
public class ApiHelper {

    public static <T> T createService(Class<T> type) {
        // Builds a fresh Retrofit instance on every call; nothing is cached between services.
        return new Retrofit.Builder()
                .baseUrl(ApiClient.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build()
                .create(type);
    }

    /**
     * SUCCESS -> onSuccess, FAIL -> onFailure(msg), USER_INVALID -> logout to LoginActivity,
     * anything else -> onError(msg).
     */
    public static void handleResult(BaseResponseEntity entity, ResultCallback callback) {
        // A null status becomes "null", which matches no case, so it reaches onError.
        switch (String.valueOf(entity.getStatus())) {
            case ApiClient.STATUS_EXECUTE_SUCCESS:
                callback.onSuccess();
                break;
            case ApiClient.STATUS_EXECUTE_FAIL:
                callback.onFailure(entity.getMsg());
                break;
            case ApiClient.STATUS_USER_INVALID: {
                try {
                    PrefsUtils.clearPreferences(x.app().getApplicationContext());
                    // Removes every User row; a DbException is only logged, and the jump to login
                    // still runs.
                    x.getDb(DbHelper.daoConfig).delete(User.class);
                } catch (DbException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(x.app().getApplicationContext(), LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // Started from the application rather than an activity, hence NEW_TASK; CLEAR_TASK
                // drops the existing back stack, and no callback method is called for this status.
                x.app().startActivity(intent);
            }
            break;
            default:
                callback.onError(entity.getMsg());
                break;
        }
    }

    /**
     * Exactly one method runs per reply, and none runs for the invalid-user status.
     */
    public interface ResultCallback {
        void onSuccess();

        void onFailure(String message);

        void onError(String message);
    }
}
