package com.meltevia.taptip.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.meltevia.taptip.config.AppConfigHandler;
import com.meltevia.taptip.util.PrefsUtils;

/**
 * 新消息提醒: started by MyPushIntentService when a push names a post. It lights the message red
 * dot (preference "notification" = "1", as a reply's extra.notification does) and stops.
 */
public class NotificationService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PrefsUtils.putString(this, AppConfigHandler.KEY_NOTIFICATION, "1");
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
