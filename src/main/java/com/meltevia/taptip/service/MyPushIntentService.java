/*
 * Handles an incoming push message. It parses the JSON in the intent's "body" extra, logs its
 * fields and records a click. When the message extras carry a postId, it starts
 * NotificationService unless that service is already running. Any parse or lookup failure is
 * caught and logged.
 */
package com.meltevia.taptip.service;

import android.content.Context;
import android.content.Intent;

import com.umeng.message.UTrack;
import com.umeng.message.UmengBaseIntentService;
import com.umeng.message.entity.UMessage;
import com.umeng.socialize.utils.Log;

import org.json.JSONObject;

public class MyPushIntentService extends UmengBaseIntentService {
 private static final String TAG = MyPushIntentService.class.getName();

 @Override
 protected void onMessage(final Context context, final Intent intent) {
  super.onMessage(context, intent);

  try {
   String message = intent.getStringExtra("body");
   UMessage msg = new UMessage(new JSONObject(message));
   Log.d(TAG, "message=" + message); // 系统信息
   Log.d(TAG, "custom=" + msg.custom); // 自定义消息的内容
   Log.d(TAG, "title=" + msg.title); // 通知标题
   Log.d(TAG, "text=" + msg.text); // 通知内容
   UTrack.getInstance(getApplicationContext()).trackMsgClick(msg); // 打开统计
   JSONObject extra = new JSONObject(msg.extra);
   // org.json's getString throws when postId is absent, so such messages end in the catch block.
   String postId = extra.getString("postId");
   Log.d(TAG, "postId=" + postId);
   if(postId != null) {
    // The running check keeps a second start request from being sent while the service is already
    // up.
    if (!ServiceUtils.isServiceRunning(context, NotificationService.class.getName())) {
     Intent service = new Intent();
     service.setClass(context, NotificationService.class);
     context.startService(service);
    }
   }
  } catch (Exception e) {
   Log.e(TAG, e.getMessage());
  }
 }
}
