package com.meltevia.taptip.v2.api;

import com.meltevia.taptip.v2.domain.BaseResponseEntity;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import rx.Observable;

/**
 * Retrofit calls of the common (no login needed) part of the backend.
 */
public interface CommonApi {

    /**
     * 发送验证码; type is REGISTER or UPDATE_PHONE
     */
    @FormUrlEncoded
    @POST("common/captcha/phone.co")
    Observable<BaseResponseEntity> sendCaptcha(@Field("phone") String phone,
                                               @Field("countryId") String countryId,
                                               @Field("type") String type);
}
