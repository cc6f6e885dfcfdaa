/*
 * Requests that the server send a registration captcha to a phone number, reporting the outcome to
 * a ResultCallback or, through requestSimple, to no one.
 */
package com.meltevia.taptip.service;

import org.xutils.http.RequestParams;

public class CaptchaService extends ApiClient {


    public void sendRegisterCaptcha(String loginAccount, String countryId, ResultCallback callback) {

        RequestParams requestParams = new RequestParams(ApiClient.BASE_URL + "common/captcha/phone.co");

        requestParams.addBodyParameter("phone", loginAccount);
        requestParams.addBodyParameter("countryId", countryId);
        requestParams.addBodyParameter("type", "REGISTER");
        requestWithCallback(requestParams, callback);
    }

    /**
     * Sends the same three fields as sendRegisterCaptcha but through requestSimple, so the caller
     * receives neither a result nor a handle.
     */
    public void sendRegisterCaptchaAsync(String loginAccount, String countryId) {
        RequestParams requestParams = new RequestParams(ApiClient.BASE_URL + "common/captcha/phone.co");
        requestParams.addBodyParameter("phone", loginAccount);
        requestParams.addBodyParameter("countryId", countryId);
        requestParams.addBodyParameter("type", "REGISTER");
        requestSimple(requestParams);
    }

}
