/*
 * Base class for the static API wrappers, whose subclasses get services through createService.
 * register and updatePhone first check phone and country. On failure they report straight to the
 * subscriber and send nothing. Otherwise they request a captcha tagged with its purpose. The
 * request runs on the IO scheduler and delivers on the Android main thread.
 */
package com.meltevia.taptip.v2.api2;

import android.text.TextUtils;

import com.meltevia.taptip.v2.api.ApiHelper;
import com.meltevia.taptip.v2.api.CommonApi;
import com.meltevia.taptip.v2.domain.BaseResponseEntity;

import rx.Subscriber;

/**
 * 账户相关的api
 */

public class AccountApi<T> {

    /**
     * The cast is unchecked. A class argument that does not match the expected service type fails
     * only later, at the caller's cast, with a ClassCastException.
     */
    protected static <T> T createService(Class type) {
        return (T) ApiHelper.createService(type);
    }

    /**
     * 发送注册验证码
     */
    public static void register(String phone, String country, Subscriber<BaseResponseEntity> callback) {

        // Validation errors reach onError synchronously on the calling thread, and the empty phone
        // is checked before the country.
        if(TextUtils.isEmpty(phone)){
            callback.onError(new Throwable("手机号不能为空"));
        }else if(TextUtils.isEmpty(country)){
            callback.onError(new Throwable("国家必须选择"));

        }else {
            ((CommonApi) createService(CommonApi.class))
                    .sendCaptcha(phone,country,"REGISTER")
                    .subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(callback);
        }
    }

    /**
     * 发送更换手机号验证码
     */
    public static void updatePhone(String phone, String country, Subscriber<BaseResponseEntity> callback) {

        // Same checks as register; only the captcha purpose sent differs.
        if(TextUtils.isEmpty(phone)){
            callback.onError(new Throwable("手机号不能为空"));
        }else if(TextUtils.isEmpty(country)){
            callback.onError(new Throwable("国家必须选择"));

        }else {
            ((CommonApi) createService(CommonApi.class))
                    .sendCaptcha(phone,country,"UPDATE_PHONE")
                    .subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(callback);
        }
    }

}
