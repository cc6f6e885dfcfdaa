// Stand-in for the Umeng push SDK's UmengBaseIntentService: the way a push message enters the app.
// Start the app's subclass with an Intent whose extra "body" is the message JSON (see UMessage);
// onMessage hands it to the message handler the app set on PushAgent, on the main looper.
package com.umeng.message;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.umeng.message.entity.UMessage;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class UmengBaseIntentService extends IntentService {

    public UmengBaseIntentService() {
        super("UmengBaseIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        onMessage(this, intent);
    }

    protected void onMessage(Context context, Intent intent) {
        try {
            final UMessage msg = new UMessage(new JSONObject(intent.getStringExtra("body")));
            final Context app = context.getApplicationContext();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    PushAgent.getInstance(app).getMessageHandler().handleMessage(app, msg);
                }
            });
        } catch (JSONException e) {
            android.util.Log.e("UmengBaseIntentService", "bad message", e);
        }
    }
}
