/*
 * Event object for the greenrobot EventBus, carrying a status from the power-of-two constants with
 * an optional tag, message and result. BaseFragment.onEventBackgroundThread switches on status;
 * for STATUS_NETWORK_SUCCESS it passes result on only when tag equals the receiver's
 * getObserverTag(), while the other statuses use message. Constructors differ only in which fields
 * they set, leaving the rest null.
 */
package com.meltevia.taptip.events;

import org.greenrobot.eventbus.EventBus;

public class AppEvent {
    public static final int STATUS_NETWORK_SUCCESS = 2;
    public static final int STATUS_MESSAGE = 4;
    public static final int STATUS_TOAST = 8;
    public static final int STATUS_LOGIN_REQUIRED = 16;

    public String tag;
    public String message;
    public int status;
    public Object result;

    public AppEvent(String message, int status) {
        this.message = message;
        this.status = status;
    }
    public AppEvent(String tag, String message, int status, Object result) {
        this.tag = tag;
        this.message = message;
        this.status = status;
        this.result = result;
    }
    public AppEvent(String tag, String message, int status) {
        this.tag = tag;
        this.message = message;
        this.status = status;
    }
    public AppEvent() {
    }
    public AppEvent(String message, int status, Object result) {
        this.message = message;
        this.status = status;
        this.result = result;
    }

    @Override
    public String toString() {
        // tag is left out of the string, so two events differing only in tag print the same.
        return "AppEvent{" +
                "message='" + message + '\'' +
                ", status=" + status +
                ", result=" + result +
                '}';
    }
    public static void postMessage(String msg) {
        // Posts on the default bus; BaseFragment subscribers turn it into a toast through
        // onMessage.
        EventBus.getDefault().post(new AppEvent(msg, AppEvent.STATUS_MESSAGE));
    }
}
