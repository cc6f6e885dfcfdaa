/*
 * Logs in with two requests. It first fetches a public key, then encrypts the password with that
 * key, posts the login form, and hands the login reply to the caller's callback. Both requests go
 * through requestWithCallback, so each also carries the common fields.
 */
package com.meltevia.taptip.service;

import com.alibaba.fastjson.JSONObject;

import org.xutils.http.RequestParams;

public class LoginService extends ApiClient {

    public void login(final String account, final String countryId, final String password, final String loginType, final ResultCallback callback) {
        // The caller's onStart fires only when the second request, the login, starts, because the
        // key request's onStart is left empty.
        fetchPublicKey(new ResultCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                RequestParams params = new RequestParams(BASE_URL + LOGIN_PATH);
                params.addBodyParameter("loginType", loginType);
                params.addBodyParameter("loginAccount", account);
                params.addBodyParameter("countryId", countryId);
                params.addBodyParameter("device", getDeviceId());
                // The key is expected to hold modulus, exponent and uuid. If "data" is absent, key
                // is null, and the resulting exception is caught below.
                JSONObject key = jsonObject.getJSONObject("data");
                try {
                    // Encrypted with the fetched key; the server finds its private key by the uuid.
                    params.addBodyParameter("password", AccountService2.encryptPassword(password,
                            key.getString("modulus"), key.getString("exponent")));
                } catch (Exception e) {
                    // If encryption fails, the error is reported and no login request is sent.
                    callback.onError(e.getMessage());
                    return;
                }
                params.addBodyParameter("uuid", key.getString("uuid"));
                requestWithCallback(params, callback);
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
    }

    private String getDeviceId() {
        return null;
    }

    /**
     * Forwards success and error unchanged; the key arrives in the reply's "data" object.
     */
    private void fetchPublicKey(final ResultCallback callback) {
        RequestParams params = new RequestParams(BASE_URL+ PUBLIC_KEY_PATH);
        requestWithCallback(params, new ResultCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                callback.onSuccess(jsonObject);
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
    }
}
