// Stand-in for the Umeng push SDK's PushAgent: one per process; keeps the handlers the app sets and
// answers register() with a device token made once per process. Messages reach the handlers through
// UmengBaseIntentService (see there).
package com.umeng.message;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class PushAgent {
    private static final String DEVICE_TOKEN = UUID.randomUUID().toString();
    private static PushAgent instance;
    private UmengMessageHandler messageHandler = new UmengMessageHandler();
    private UmengNotificationClickHandler clickHandler = new UmengNotificationClickHandler();

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) instance = new PushAgent();
        return instance;
    }

    public void setMessageHandler(UmengMessageHandler handler) { messageHandler = handler; }

    public UmengMessageHandler getMessageHandler() { return messageHandler; }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) { clickHandler = handler; }

    public UmengNotificationClickHandler getNotificationClickHandler() { return clickHandler; }

    /** Answers on the main looper, as the SDK answers once its server has registered the device. */
    public void register(final IUmengRegisterCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(DEVICE_TOKEN);
            }
        });
    }

    /** The SDK counts app starts for its statistics; there is no statistics server here. */
    public void onAppStart() {
    }
}
