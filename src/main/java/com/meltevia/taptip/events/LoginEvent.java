/*
 * Login-flow event holding a message, a status from the power-of-two constants and an optional
 * result payload.
 */
package com.meltevia.taptip.events;

public class LoginEvent {
    public static final int STATUS_PUBLIC_KEY_FAILED = 2;
    public static final int STATUS_PUBLIC_KEY_FETCHED = 4;
    public static final int STATUS_PROFILE_COMPLETED = 8;
    public static final int STATUS_PROFILE_FAILED = 16;
    public static final int STATUS_NEW_USER = 32;
    public String msg;
    public int status;
    public Object result;

    /**
     * Leaves result null.
     */
    public LoginEvent(String msg, int status) {
        this.msg = msg;
        this.status = status;
    }

    @Override
    public String toString() {
        // result is left out of the string.
        return "LoginEvent{" +
                "msg='" + msg + '\'' +
                ", status=" + status +
                '}';
    }

    public LoginEvent(String msg, int status, Object result) {
        this.msg = msg;
        this.status = status;
        this.result = result;
    }
}
