/*
 * Declares the v2 user endpoints as Retrofit POSTs that return RxJava Observables, meant to be
 * built through ApiHelper.createService. Calls that carry a password depend on an earlier
 * getPublicKey: its hex modulus and exponent go to RsaEncryptor, and the uuid of that same key is
 * sent beside the ciphertext, so both must come from one reply. The follow, phone, password and
 * feedback replies parse into BaseResponseEntity for ApiHelper.handleResult, while the lists and
 * logins use their own entity types. Every field is a String, and Retrofit leaves out any field
 * whose value is null.
 */
package com.meltevia.taptip.v2.api;

import com.meltevia.taptip.v2.domain.BaseResponseEntity;
import com.meltevia.taptip.v2.domain.FansListEntity;
import com.meltevia.taptip.v2.domain.LoginEntity;
import com.meltevia.taptip.v2.domain.PublicKeyEntity;
import com.meltevia.taptip.v2.domain.WeixinLoginEntity;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import rx.Observable;

/**
 * Retrofit calls of the user part of the backend.
 */
public interface UserApi {

    /**
     * 粉丝列表 of followId
     */
    @FormUrlEncoded
    @POST("follow/fans.co")
    Observable<FansListEntity> getFans(@Field("followId") String followId,
                                       @Field("pageNo") String pageNo,
                                       @Field("pageSize") String pageSize,
                                       @Field("ticket") String ticket,
                                       @Field("userId") String userId);

    /**
     * 关注列表 of fansId
     */
    @FormUrlEncoded
    @POST("follow/follows.co")
    Observable<FansListEntity> getFollows(@Field("fansId") String fansId,
                                          @Field("pageNo") String pageNo,
                                          @Field("pageSize") String pageSize,
                                          @Field("ticket") String ticket,
                                          @Field("userId") String userId);

    /**
     * Makes fansId a follower of followId. ticket and userId are the pair that login stores in
     * preferences and SessionManager checks; they travel with every call here that needs a login.
     * The reply holds only status and msg, so it can go straight to ApiHelper.handleResult, which
     * also handles an invalid-user status by logging out.
     */
    @FormUrlEncoded
    @POST("follow/follow.co")
    Observable<BaseResponseEntity> follow(@Field("fansId") String fansId,
                                          @Field("followId") String followId,
                                          @Field("ticket") String ticket,
                                          @Field("userId") String userId);

    /**
     * Reverse of follow, with the same four fields in the same order on its own path. As with
     * every Observable here, no request is sent until something subscribes, and each new
     * subscription sends the request again, so subscribing twice unfollows twice.
     */
    @FormUrlEncoded
    @POST("follow/un_follow.co")
    Observable<BaseResponseEntity> unfollow(@Field("fansId") String fansId,
                                            @Field("followId") String followId,
                                            @Field("ticket") String ticket,
                                            @Field("userId") String userId);

    /**
     * No fields, so not form-encoded (Retrofit rejects a form without fields): an empty POST body.
     */
    @POST("common/public_key.co")
    Observable<PublicKeyEntity> getPublicKey();

    /**
     * Shares its path with editPhoneWithPassword but sends no password or uuid field at all.
     * captcha is the code the user received for the new phone, and countryId goes with phone just
     * as it does in CommonApi.sendCaptcha; isInternal is passed through unchanged as a string. The
     * reply holds only status and msg.
     */
    @FormUrlEncoded
    @POST("user/edit/phone.co")
    Observable<BaseResponseEntity> editPhone(@Field("captcha") String captcha,
                                             @Field("phone") String phone,
                                             @Field("countryId") String countryId,
                                             @Field("isInternal") String isInternal,
                                             @Field("userId") String userId,
                                             @Field("ticket") String ticket);

    /**
     * Binds a phone for a user who has none yet, setting its password (RSA, with the key's uuid).
     */
    @FormUrlEncoded
    @POST("user/edit/phone.co")
    Observable<BaseResponseEntity> editPhoneWithPassword(@Field("captcha") String captcha,
                                                         @Field("phone") String phone,
                                                         @Field("password") String password,
                                                         @Field("uuid") String uuid,
                                                         @Field("countryId") String countryId,
                                                         @Field("isInternal") String isInternal,
                                                         @Field("userId") String userId,
                                                         @Field("ticket") String ticket);

    /**
     * Sends free text as content together with the login pair. Because the body is form-encoded,
     * Retrofit escapes any characters in content, so line breaks and symbols arrive intact; the
     * reply carries only status and msg.
     */
    @FormUrlEncoded
    @POST("user/feedback.co")
    Observable<BaseResponseEntity> feedback(@Field("content") String content,
                                            @Field("userId") String userId,
                                            @Field("ticket") String ticket);

    /**
     * Both passwords RSA-encrypted with the key of uuid.
     */
    @FormUrlEncoded
    @POST("user/edit/password.co")
    Observable<BaseResponseEntity> changePassword(@Field("oldPassword") String oldPassword,
                                                  @Field("newPassword") String newPassword,
                                                  @Field("uuid") String uuid,
                                                  @Field("userId") String userId,
                                                  @Field("ticket") String ticket);

    /**
     * 微信登录 with the auth code
     */
    @FormUrlEncoded
    @POST("common/login/weixin.co")
    Observable<LoginEntity> wechatLogin(@Field("device") String device,
                                        @Field("deviceToken") String deviceToken,
                                        @Field("code") String code,
                                        @Field("osType") String osType);

    /**
     * Completes a WeChat user's profile (country and city); loginType "2" is WeChat.
     */
    @FormUrlEncoded
    @POST("user/edit.co")
    Observable<WeixinLoginEntity> editUserInfo(@Field("id") String id,
                                               @Field("inCity") String inCity,
                                               @Field("inCityId") String inCityId,
                                               @Field("inCountry") String inCountry,
                                               @Field("inCountryId") String inCountryId,
                                               @Field("nickName") String nickName,
                                               @Field("sex") String sex,
                                               @Field("ticket") String ticket,
                                               @Field("userId") String userId,
                                               @Field("device") String device,
                                               @Field("loginType") String loginType,
                                               @Field("avatar") String avatar,
                                               @Field("wechatUnionid") String wechatUnionid);

    /**
     * 找回密码; password RSA-encrypted with the key of uuid
     */
    @FormUrlEncoded
    @POST("common/reset/password.co")
    Observable<BaseResponseEntity> resetPassword(@Field("phone") String phone,
                                                 @Field("uuid") String uuid,
                                                 @Field("captcha") String captcha,
                                                 @Field("countryId") String countryId,
                                                 @Field("password") String password);
}
