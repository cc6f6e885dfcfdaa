package com.meltevia.taptip.service;

import org.xutils.http.RequestParams;

public class CaptchaService extends ApiClient {


    public void sendRegisterCaptcha(String loginAccount, String countryId, ResultCallback callback) {

        RequestParams requestParams = new RequestParams("http://www.service.example/common/captcha/phone.co");

        requestParams.d("phone", loginAccount);
        requestParams.d("countryId", countryId);
        requestParams.d("type", "REGISTER");
        requestWithCallback(requestParams, callback);
    }

    public void sendRegisterCaptchaAsync(String loginAccount, String countryId) {
        RequestParams requestParams = new RequestParams("http://www.service.example/common/captcha/phone.co");
        requestParams.d("phone", loginAccount);
        requestParams.d("countryId", countryId);
        requestParams.d("type", "REGISTER");
        requestSimple(requestParams);
    }

}
