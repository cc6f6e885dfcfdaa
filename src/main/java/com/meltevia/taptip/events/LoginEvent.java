package com.meltevia.taptip.events;

/**
 * Login state change. status holds one STATUS_* value, and result stays null unless the
 * three-argument constructor is used.
 */
public class LoginEvent {
    public static final int STATUS_LOGIN_SUCCESS = 2;
    public static final int STATUS_LOGIN_FAILURE = 4;
    public static final int STATUS_LOGOUT = 8;
    public static final int STATUS_TOKEN_EXPIRED = 16;
    public static final int STATUS_CANCEL = 32;
    public String msg;
    public int status;
    public Object result;

    public LoginEvent(String msg, int status) {
        this.msg = msg;
        this.status = status;
    }

    /**
     * result is left out of this output.
     */
    @Override
    public String toString() {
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
