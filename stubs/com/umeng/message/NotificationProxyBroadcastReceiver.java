// Stand-in for the Umeng push SDK's NotificationProxyBroadcastReceiver: receives the click on a
// notification that UmengMessageHandler showed and hands the message to the click handler.
package com.umeng.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.umeng.message.entity.UMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationProxyBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            UMessage msg = new UMessage(new JSONObject(intent.getStringExtra("body")));
            PushAgent.getInstance(context).getNotificationClickHandler().handleMessage(context.getApplicationContext(), msg);
        } catch (JSONException e) {
            android.util.Log.e("NotificationProxy", "bad message", e);
        }
    }
}
