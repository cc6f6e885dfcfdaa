package com.meltevia.taptip.v2.api2;

import android.support.a.aa;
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

import d.j_2;

/**
 * Extends AccountApi to reach its protected createService.
 */
public class UserApi extends AccountApi<UserApi> {

    static com.meltevia.taptip.v2.api.UserApi service = null;

    /**
     * Uses the cached service when set, otherwise builds a new one without storing it.
     */
    public static com.meltevia.taptip.v2.api.UserApi getService() {
        return service == null ? (com.meltevia.taptip.v2.api.UserApi) createService(com.meltevia.taptip.v2.api.UserApi.class) : service;
    }

    /**
     * 获取粉丝列表
     */
    public void fetchFans( String userId,@aa j_2<FansListEntity> callback) {
        // This is an instance method, unlike the rest of the class. It sends the fixed paging
        // literals "1" and "20", so callers cannot ask for other pages.
        getService()
                .getFans(userId,"1","20",App.UserSession.getTicket(),App.UserSession.getUserId() )
                .d(d.i.c_2.e())
                .a(d.a.b.a_2.a())
                .b(callback);
    }
    /**
     * 获取我关注的用户的列表
     */
    public static void fetchFollowing( String userId,@aa j_2<FansListEntity> callback) {
        // Same fixed "1" and "20" paging as fetchFans.
        getService()
                .getFollows(userId,"1","20",App.UserSession.getTicket(),App.UserSession.getUserId() )
                .d(d.i.c_2.e())
                .a(d.a.b.a_2.a())
                .b(callback);
    }
    /**
     * 关注用户
     *
     * @param userId 被关注的用户id
     */
    public static void followUser(String userId,j_2<BaseResponseEntity> callback) {
        // The session user is the follower and userId is the target. The session user id is sent
        // twice, once as the acting user and once with the ticket.
        getService()
                .follow(App.UserSession.getUserId(),userId,App.UserSession.getTicket() ,App.UserSession.getUserId())
                .d(d.i.c_2.e())
                .a(d.a.b.a_2.a())
                .b(callback);
    }

    /**
     * 取消关注用户
     *
     * @param userId 取消关注的用户id
     */
    public static void unfollowUser(String userId,j_2<BaseResponseEntity> callback) {
        getService()
                .unfollow(App.UserSession.getUserId(),userId,App.UserSession.getTicket() ,App.UserSession.getUserId())
                .d(d.i.c_2.e())
                .a(d.a.b.a_2.a())
                .b(callback);
    }

    public static void setCountry(String countryCode,String phoneNum,Country country, j_2<BaseResponseEntity> callback) {
        // A null country is reported through the callback and nothing is sent. The country code
        // and phone number are not checked here.
        if(country==null){

            callback.a(new Throwable("请先选择国家"));
        }else {

            // The country id is sent as a string and the internal flag as "1" or "0".
            getService()
                    .editPhone(countryCode , phoneNum,""+country.getId(),country.isIsInternal()? "1":"0", App.UserSession.getUserId(),App.UserSession.getTicket())
                    .d(d.i.c_2.e())
                    .a(d.a.b.a_2.a())
                    .b(callback);
        }
    }

    /**
     * 先获取公钥，用其加密密码后再提交
     */
    public static void setCountryEncrypted(final String countryCode,final String phoneNum,final String password ,final Country country, final j_2<BaseResponseEntity> callback) {
        // Only country is checked; the password is passed on unvalidated.
        if(country==null){

            callback.a(new Throwable("请先选择国家"));
        }else {

            // Two requests in order: first fetch a public key, then encrypt with its modulus and
            // exponent. The uuid from that same response must accompany the ciphertext.
            getService()
                    .getPublicKey(

                    )
                    .d(d.i.c_2.e())
                    .a(d.a.b.a_2.a())
                    .b(new j_2<PublicKeyEntity>() {

                        @Override
                        public void a_(PublicKeyEntity o) {
                            String pwd = RsaEncryptor.encrypt(password,
                                    o.getData().getModulus(),
                                    o.getData().getExponent()
                            );
                            LogUtils.debug(pwd);
                            getService()
                                    .editPhoneWithPassword(countryCode,phoneNum,pwd,o.getData().getUuid(),""+country.getId(),country.isIsInternal()? "1":"0", App.UserSession.getUserId(),App.UserSession.getTicket())
                                    .d(d.i.c_2.e())
                                    .a(d.a.b.a_2.a())
                                    .b(callback);

                        }

                        @Override
                        public void d_() {

                        }

                        @Override
                        public void a(Throwable e) {

                        }
                    });

        }
    }

    /**
     * 添加反馈信息
     */
    public static void feedback(String content,j_2<BaseResponseEntity> callback) {
        // TextUtils.isEmpty rejects only null or zero length, so whitespace-only feedback is still
        // sent.
        if(TextUtils.isEmpty(content)){
            callback.a(new Throwable("反馈内容不能为空"));
        }else {
            getService()
                    .feedback(content,App.UserSession.getUserId(),App.UserSession.getTicket())
                    .d(d.i.c_2.e())
                    .a(d.a.b.a_2.a())
                    .b(callback);
        }


    }
    /**
     * 更改密码
     */
    public static void changePassword(final String oldPassword, final String newPassword,  final j_2<BaseResponseEntity> callback) {
        // The old password only needs to be non-empty. The new one must be 6 to 12 characters
        // inclusive, so lengths 5 and 13 are rejected.
        if(TextUtils.isEmpty(oldPassword)){
            callback.a(new Throwable("密码长度为6~12位"));
        }else if(TextUtils.isEmpty(newPassword)||newPassword.length()<6||newPassword.length()>12){
            callback.a(new Throwable("密码长度为6~12位"));
        }else {

            getService()
                    .getPublicKey(

                    )
                    .d(d.i.c_2.e())
                    .a(d.a.b.a_2.a())
                    .b(new j_2<PublicKeyEntity>() {
                        @Override
                        public void a_(PublicKeyEntity o) {
                            // Both passwords use the same key, so one uuid covers the pair.
                            String pwdOld = RsaEncryptor.encrypt(oldPassword,
                                    o.getData().getModulus(),
                                    o.getData().getExponent()
                            );
                            String pwdNew = RsaEncryptor.encrypt(newPassword,
                                    o.getData().getModulus(),
                                    o.getData().getExponent()
                            );
                            LogUtils.debug(pwdOld+"\n"+pwdNew);
                            getService()
                                    .changePassword( pwdOld,  pwdNew,o.getData().getUuid(),App.UserSession.getUserId(),App.UserSession.getTicket())
                                    .d(d.i.c_2.e())
                                    .a(d.a.b.a_2.a())
                                    .b(callback);

                        }

                        @Override
                        public void d_() {

                        }

                        @Override
                        public void a(Throwable e) {

                        }
                    });
        }


    }




    /**
     * Sends the device description, the stored device token ("" when none is saved), the auth code
     * and the platform literal "android".
     */
    public static void login(String authCode,j_2<LoginEntity> callback) {

        getService()
                .wechatLogin(
                        DeviceInfo.getDeviceInfo(),
                        DeviceInfo.getStoredDeviceId(),
                        authCode,
                        "android"
                )
                .d(d.i.c_2.e())
                .a(d.a.b.a_2.a())
                .b(callback);

    }

    /**
     * The device description is computed here from DeviceInfo rather than taken from the
     * arguments. The deviceId argument is sent separately.
     */
    public static void weixinLogin(String openId,String accessToken , String nickName, String gender,
                                   String province, String city, String country, String imagePath,
                                   String unionId , String clientVersion, String channel, String deviceId,
                                   j_2<WeixinLoginEntity> callback) {

//用户OpenID,accessToken,用户名,性别,用户居住的省,市，国家,用户头像的URL地址,用户唯一识别码,设备信息deviceId,客户端版本号,渠道号（代理商）,设备型号
        getService()
                .editUserInfo(
                        openId, accessToken ,nickName,  gender,  province,  city,  country,  imagePath,
                        unionId ,DeviceInfo.getDeviceInfo(), clientVersion,  channel,   deviceId
                )
                .d(d.i.c_2.e())
                .a(d.a.b.a_2.a())
                .b(callback);

    }

    public static void resetPassword(final String mobile,
                                     final String captcha, final String type,  final  String password,
                                     final j_2<BaseResponseEntity> callback) {

        // No session user id or ticket is sent with either request.
        getService()
                .getPublicKey(

                )
                .d(d.i.c_2.e())
                .a(d.i.c_2.e())
                .b(new j_2<PublicKeyEntity>() {
                    @Override
                    public void a_(PublicKeyEntity o) {
                        LogUtils.debug("获取公钥成功!");
                        String pwd = RsaEncryptor.encrypt(password,
                                o.getData().getModulus(),
                                o.getData().getExponent()
                        );
                        LogUtils.debug("获取公钥成功!   pwd:"+pwd);
                        getService()
                                .resetPassword(  mobile,  o.getData().getUuid(), captcha, type,pwd)
                                .d(d.i.c_2.e())
                                .a(d.a.b.a_2.a())
                                .b(callback);

                    }

                    @Override
                    public void d_() {

                    }

                    // Unlike the other key fetches, a failure to get the key is forwarded to
                    // callback.
                    @Override
                    public void a(Throwable e) {
                        callback.a(e);
                    }
                });


    }


}
