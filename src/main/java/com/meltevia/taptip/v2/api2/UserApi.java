/*
 * Static wrappers over the user service for follows, fans, phone changes, feedback, passwords and
 * WeChat login. Every request subscribes on the IO scheduler and observes on the Android main
 * thread, handing events to the caller's Subscriber. Calls that carry a password run in two steps:
 * fetch a public key, encrypt with RsaEncryptor, then send the ciphertext with the key's uuid.
 * Key-fetch errors go to the same subscriber. Local argument checks report through onError without
 * any network call. Session ticket and user id are read from App.UserSession at call time.
 */
package com.meltevia.taptip.v2.api2;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.meltevia.taptip.activities.App;
import com.meltevia.taptip.domain.Country;
import com.meltevia.taptip.image.DeviceInfo;
import com.meltevia.taptip.image.RsaEncryptor;
import com.meltevia.taptip.util.LogUtils;
import com.meltevia.taptip.v2.domain.BaseResponseEntity;
import com.meltevia.taptip.v2.domain.FansListEntity;
import com.meltevia.taptip.v2.domain.LoginEntity;
import com.meltevia.taptip.v2.domain.PublicKeyEntity;
import com.meltevia.taptip.v2.domain.WeixinLoginEntity;

import rx.Subscriber;

public class UserApi extends AccountApi<UserApi> {

    static com.meltevia.taptip.v2.api.UserApi service = null;

    /**
     * A non-null cached service is returned; otherwise a fresh one is built by createService and
     * not stored.
     */
    public static com.meltevia.taptip.v2.api.UserApi getService() {
        return service == null ? (com.meltevia.taptip.v2.api.UserApi) createService(com.meltevia.taptip.v2.api.UserApi.class) : service;
    }

    /**
     * 获取粉丝列表
     */
    public void fetchFans( String userId,@NonNull Subscriber<FansListEntity> callback) {
        // The fixed "1" and "20" are sent on every call, so callers cannot change them.
        getService()
                .getFans(userId,"1","20",App.UserSession.getTicket(),App.UserSession.getUserId() )
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(callback);
    }
    /**
     * 获取我关注的用户的列表
     */
    public static void fetchFollowing( String userId,@NonNull Subscriber<FansListEntity> callback) {
        // Sends the same fixed "1" and "20" as fetchFans.
        getService()
                .getFollows(userId,"1","20",App.UserSession.getTicket(),App.UserSession.getUserId() )
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(callback);
    }
    /**
     * 关注用户
     *
     * @param userId 被关注的用户id
     */
    public static void followUser(String userId,Subscriber<BaseResponseEntity> callback) {
        // The current user's id goes first and the target id second. The ticket and the current
        // user id are sent again as the session pair.
        getService()
                .follow(App.UserSession.getUserId(),userId,App.UserSession.getTicket() ,App.UserSession.getUserId())
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    /**
     * 取消关注用户
     *
     * @param userId 取消关注的用户id
     */
    public static void unfollowUser(String userId,Subscriber<BaseResponseEntity> callback) {
        // Argument order matches followUser, with the target id second.
        getService()
                .unfollow(App.UserSession.getUserId(),userId,App.UserSession.getTicket() ,App.UserSession.getUserId())
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    public static void editPhone(String captcha,String phoneNum,Country country, Subscriber<BaseResponseEntity> callback) {
        // A null country is reported through the callback and nothing is sent. The captcha and
        // phone number are not checked here.
        if(country==null){

            callback.onError(new Throwable("请先选择国家"));
        }else {

            // The country id becomes a string and the internal flag becomes "1" or "0"; an
            // internal country with id 86 sends "86" and "1". Unlike follow, user id comes before
            // ticket here.
            getService()
                    .editPhone(captcha , phoneNum,""+country.getId(),country.isIsInternal()? "1":"0", App.UserSession.getUserId(),App.UserSession.getTicket())
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(callback);
        }
    }

    /**
     * 先获取公钥，用其加密密码后再提交
     */
    public static void editPhoneWithPassword(final String captcha,final String phoneNum,final String password ,final Country country, final Subscriber<BaseResponseEntity> callback) {
        // A null country is rejected before any key request, so the callback sees only this error.
        if(country==null){

            callback.onError(new Throwable("请先选择国家"));
        }else {

            // A fresh public key is fetched on every call. The password is encrypted only after it
            // arrives, and the second request's events, including its completion, go to callback.
            getService()
                    .getPublicKey(

                    )
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<PublicKeyEntity>() {

                        @Override
                        public void onNext(PublicKeyEntity publicKey) {
                            // The modulus and exponent must come from the same key whose uuid is
                            // sent below; mixing keys would give ciphertext the key uuid does not
                            // match.
                            String pwd = RsaEncryptor.encrypt(password,
                                    publicKey.getData().getModulus(),
                                    publicKey.getData().getExponent()
                            );
                            LogUtils.debug(pwd);
                            getService()
                                    .editPhoneWithPassword(captcha,phoneNum,pwd,publicKey.getData().getUuid(),""+country.getId(),country.isIsInternal()? "1":"0", App.UserSession.getUserId(),App.UserSession.getTicket())
                                    .subscribeOn(rx.schedulers.Schedulers.io())
                                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                                    .subscribe(callback);

                        }

                        // Left empty so the key stream's completion does not reach callback before
                        // the second request has run.
                        @Override
                        public void onCompleted() {

                        }

                        // A failure to get the key is forwarded to callback.
                        @Override
                        public void onError(Throwable e) {
                            callback.onError(e);
                        }
                    });

        }
    }

    /**
     * 添加反馈信息
     */
    public static void feedback(String content,Subscriber<BaseResponseEntity> callback) {
        // Null or empty content is rejected synchronously and nothing is sent.
        if(TextUtils.isEmpty(content)){
            callback.onError(new Throwable("反馈内容不能为空"));
        }else {
            getService()
                    .feedback(content,App.UserSession.getUserId(),App.UserSession.getTicket())
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(callback);
        }


    }
    /**
     * 更改密码
     */
    public static void changePassword(final String oldPassword, final String newPassword,  final Subscriber<BaseResponseEntity> callback) {
        // The old password is only checked for emptiness. The new one must be 6 to 12 characters
        // inclusive: "abc12" (5) fails and "abcdef" (6) passes. Both failures share one message.
        if(TextUtils.isEmpty(oldPassword)){
            callback.onError(new Throwable("密码长度为6~12位"));
        }else if(TextUtils.isEmpty(newPassword)||newPassword.length()<6||newPassword.length()>12){
            callback.onError(new Throwable("密码长度为6~12位"));
        }else {

            getService()
                    .getPublicKey(

                    )
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<PublicKeyEntity>() {
                        @Override
                        public void onNext(PublicKeyEntity publicKey) {
                            // Both passwords are encrypted with the one fetched key, so a single
                            // uuid covers them.
                            String pwdOld = RsaEncryptor.encrypt(oldPassword,
                                    publicKey.getData().getModulus(),
                                    publicKey.getData().getExponent()
                            );
                            String pwdNew = RsaEncryptor.encrypt(newPassword,
                                    publicKey.getData().getModulus(),
                                    publicKey.getData().getExponent()
                            );
                            LogUtils.debug(pwdOld+"\n"+pwdNew);
                            // Order is old ciphertext, new ciphertext, key uuid, then user id
                            // before ticket.
                            getService()
                                    .changePassword( pwdOld,  pwdNew,publicKey.getData().getUuid(),App.UserSession.getUserId(),App.UserSession.getTicket())
                                    .subscribeOn(rx.schedulers.Schedulers.io())
                                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                                    .subscribe(callback);

                        }

                        // Empty so completion reaches callback only from the changePassword
                        // request.
                        @Override
                        public void onCompleted() {

                        }

                        // A failure to get the key is forwarded to callback.
                        @Override
                        public void onError(Throwable e) {
                            callback.onError(e);
                        }
                    });
        }


    }




    /**
     * Sends the device description, the stored device token ("" when none is saved), the auth code
     * and the fixed platform "android". authCode is not checked before sending.
     */
    public static void login(String authCode,Subscriber<LoginEntity> callback) {

        getService()
                .wechatLogin(
                        DeviceInfo.getDeviceInfo(),
                        DeviceInfo.getStoredDeviceId(),
                        authCode,
                        "android"
                )
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(callback);

    }

    /**
     * The device description is computed here from DeviceInfo rather than taken from the
     * arguments.
     */
    public static void weixinLogin(String id,String inCity , String inCityId, String inCountry,
                                   String inCountryId, String nickName, String sex, String ticket,
                                   String userId , String loginType, String avatar, String wechatUnionid,
                                   Subscriber<WeixinLoginEntity> callback) {

//用户id,所在城市,城市id,所在国家,国家id,昵称,性别,票据,用户id,设备信息,登录类型(2: 微信),头像,微信unionid
        getService()
                .editUserInfo(
                        id, inCity ,inCityId,  inCountry,  inCountryId,  nickName,  sex,  ticket,
                        userId ,DeviceInfo.getDeviceInfo(), loginType,  avatar,   wechatUnionid
                )
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(callback);

    }

    /**
     * No session ticket or user id is sent, and the arguments are not checked locally before the
     * key fetch.
     */
    public static void resetPassword(final String mobile,
                                     final String captcha, final String type,  final  String password,
                                     final Subscriber<BaseResponseEntity> callback) {

        getService()
                .getPublicKey(

                )
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<PublicKeyEntity>() {
                    @Override
                    public void onNext(PublicKeyEntity publicKey) {
                        LogUtils.debug("获取公钥成功!");
                        // Same two-step pattern as changePassword: encrypt with the fetched key,
                        // then send the key's uuid alongside.
                        String pwd = RsaEncryptor.encrypt(password,
                                publicKey.getData().getModulus(),
                                publicKey.getData().getExponent()
                        );
                        LogUtils.debug("获取公钥成功!   pwd:"+pwd);
                        // The key uuid goes second, between mobile and captcha, and the encrypted
                        // password goes last.
                        getService()
                                .resetPassword(  mobile,  publicKey.getData().getUuid(), captcha, type,pwd)
                                .subscribeOn(rx.schedulers.Schedulers.io())
                                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                                .subscribe(callback);

                    }

                    // Empty so callback completes only when the reset request does.
                    @Override
                    public void onCompleted() {

                    }

                    // As in the other key fetches, a failure to get the key is forwarded to
                    // callback.
                    @Override
                    public void onError(Throwable e) {
                        callback.onError(e);
                    }
                });


    }


}
