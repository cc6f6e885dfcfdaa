package com.meltevia.taptip.v2.api2;

import android.text.TextUtils;

import com.meltevia.taptip.v2.api.ApiHelper;
import com.meltevia.taptip.v2.api.CommonApi;
import com.meltevia.taptip.v2.domain.BaseResponseEntity;

import d.j_2;

/**
 * 账户相关的api
 */

public class AccountApi<T> {

    /**
     * Unchecked cast to whatever type the caller expects. Because the class argument is raw, a
     * mismatch only shows up at the call site as a ClassCastException.
     */
    protected static <T> T createService(Class type) {
        return (T) ApiHelper.createService(type);
    }

    /**
     * 发送注册验证码
     */
    public static void register(String phone, String country, j_2<BaseResponseEntity> callback) {

        // Validation failures go to the callback's error method, and no request is sent. Phone is
        // checked before country, so only the first missing field is reported.
        if(TextUtils.isEmpty(phone)){
            callback.a(new Throwable("手机号不能为空"));
        }else if(TextUtils.isEmpty(country)){
            callback.a(new Throwable("国家必须选择"));

        }else {
            ((CommonApi) createService(CommonApi.class))
                    .sendCaptcha(phone,country,"REGISTER")
                    .d(d.i.c_2.e()).a(d.a.b.a_2.a()).b(callback);
        }
    }

    /**
     * 发送更换手机号验证码
     */
    public static void updatePhone(String phone, String country, j_2<BaseResponseEntity> callback) {

        // Same checks as register; only the captcha purpose string sent differs.
        if(TextUtils.isEmpty(phone)){
            callback.a(new Throwable("手机号不能为空"));
        }else if(TextUtils.isEmpty(country)){
            callback.a(new Throwable("国家必须选择"));

        }else {
            ((CommonApi) createService(CommonApi.class))
                    .sendCaptcha(phone,country,"UPDATE_PHONE")
                    .d(d.i.c_2.e()).a(d.a.b.a_2.a()).b(callback);
        }
    }

}
