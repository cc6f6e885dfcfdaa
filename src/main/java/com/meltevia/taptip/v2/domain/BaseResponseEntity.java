package com.meltevia.taptip.v2.domain;

/**
 * The reply envelope's status and msg, shared by the v2 entities (Gson).
 */
public class BaseResponseEntity {

    String msg;
    String status;

    public String getMsg() {
        return msg;
    }

    public String getStatus() {
        return status;
    }
}
