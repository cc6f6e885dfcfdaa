/*
 * Sets up app-wide services when the process starts: the xUtils context, push messaging, a startup
 * initializer and the WeChat API. The push handlers route each incoming message by its extras: a
 * "fansId" opens the fan profile screen, a "postId" opens the post screen, and anything else falls
 * back to a log line or the SDK default. When the device registers for push, its token is saved to
 * preferences and then uploaded. UserSession reads the stored user id and ticket from preferences
 * through the xUtils application context. It therefore works only after onCreate has run
 * x.Ext.init.
 */
package com.meltevia.taptip.activities;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.meltevia.taptip.R;
import com.meltevia.taptip.config.AppConfigHandler;
import com.meltevia.taptip.session.SessionManager;
import com.meltevia.taptip.util.LogUtils;
import com.meltevia.taptip.util.PrefsUtils;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import lib.startup.init.StartupInitializer;

import org.xutils.x;

public class App extends Application {

	/**
	 * Set once in onCreate to the app's private files directory plus "/config". It stays null
	 * until Application.onCreate has run.
	 */
	public static String configPath;

	@Override
	public void onCreate() {
		super.onCreate();
		configPath = getFilesDir() + "/config";
		// Must run before x.app() is used, both by UserSession and by the WeChat registration at
		// the end of this method.
		x.Ext.init(this);

		//注册友盟推送
		pushAgent = PushAgent.getInstance(this);
		UmengMessageHandler messageHandler = new UmengMessageHandler() {
			@Override
			public void dealWithCustomMessage(final Context context,final UMessage msg) {
				// The Handler is bound to the looper of the thread calling this method, so the
				// tracking, navigation and toast run later on that thread rather than inside the
				// SDK callback.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						//自定义消息的点击统计
						UTrack.getInstance(getApplicationContext()).trackMsgClick(msg);
						LogUtils.debug("msg:" + msg);
						// "fansId" wins over "postId" when both are present. The fan id is
						// forwarded under the "userId" extra. NEW_TASK is required because the
						// context here need not be an Activity.
						if (msg.extra.containsKey("fansId")){
							Intent intent =new Intent(context,FansInformationActivity.class);
							intent.putExtra("userId",msg.extra.get("fansId"));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
						}else if (msg.extra.containsKey("postId")){
							Intent intent =new Intent(context,TapActivityNew.class);
							intent.putExtra("postId",msg.extra.get("postId"));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
						}else {
							LogUtils.debug("msg:其他操作");
						}
						// Shown after every branch, including the one that opens no screen, with
						// the message's custom payload as text.
						Toast.makeText(context, msg.custom, Toast.LENGTH_LONG).show();
					}
				});
			}
			@Override
			public Notification getNotification(Context context, UMessage msg) {
				// Only builder_id 1 gets the custom RemoteViews layout with title, text and both
				// icons. Any other id, for example 0, uses the SDK's standard notification.
				switch (msg.builder_id) {
					case 1:
						NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
						RemoteViews myNotificationView = new RemoteViews(context.getPackageName(),
								R.layout.notification_view);
						myNotificationView.setTextViewText(R.id.notification_title, msg.title);
						myNotificationView.setTextViewText(R.id.notification_text, msg.text);
						myNotificationView.setImageViewBitmap(R.id.notification_large_icon,
								getLargeIcon(context, msg));
						myNotificationView.setImageViewResource(R.id.notification_small_icon,
								getSmallIconId(context, msg));
						builder.setContent(myNotificationView)
								.setSmallIcon(getSmallIconId(context, msg))
								.setTicker(msg.ticker)
								.setAutoCancel(true);
						return builder.build();
					default:
						//其他builder_id使用默认通知样式
						return super.getNotification(context, msg);
				}

			}
		};
		pushAgent.setMessageHandler(messageHandler);
		// Notification taps use the same fansId/postId routing as custom messages. Messages with
		// neither key fall through to the SDK's own behavior for that action type.
		UmengNotificationClickHandler clickHandler = new UmengNotificationClickHandler(){
			@Override
			public void dealWithCustomAction(Context context, UMessage msg) {
				LogUtils.debug("um_msg:" + msg);
				if (msg.extra.containsKey("fansId")){
					Intent intent =new Intent(context,FansInformationActivity.class);
					intent.putExtra("userId",msg.extra.get("fansId"));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}else if (msg.extra.containsKey("postId")){
					Intent intent =new Intent(context,TapActivityNew.class);
					intent.putExtra("postId",msg.extra.get("postId"));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}else {
					super.dealWithCustomAction(context,msg);
				}


			}
			@Override
			public void openActivity(Context context, UMessage msg) {
				LogUtils.debug("msg:" + msg);
				if (msg.extra.containsKey("fansId")){
					Intent intent =new Intent(context,FansInformationActivity.class);
					intent.putExtra("userId",msg.extra.get("fansId"));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}else if (msg.extra.containsKey("postId")){
					Intent intent =new Intent(context,TapActivityNew.class);
					intent.putExtra("postId",msg.extra.get("postId"));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}else {
					super.openActivity(context, msg);
				}
			}
		};
		pushAgent.setNotificationClickHandler(clickHandler);
		// On success the token is saved first, so that uploadDeviceToken can read it.
		// MainActivity.activityRef may be unset or cleared, in which case null is passed as the
		// activity.
		pushAgent.register(new IUmengRegisterCallback() {

			@Override
			public void onSuccess(String deviceToken) {
				LogUtils.debug("deviceToken:" + deviceToken);
				AppConfigHandler.savePreference(AppConfigHandler.KEY_DEVICE_TOKEN, deviceToken);
				SessionManager.uploadDeviceToken(MainActivity.activityRef == null ? null : MainActivity.activityRef.get());
			}

			@Override
			public void onFailure(String s, String s1) {

			}
		});

		StartupInitializer.init(this);
		// Uses x.app() as the context, so it depends on x.Ext.init having run earlier in this
		// method.
		WXAPIFactory.createWXAPI(x.app(), null).registerApp("YOUR_WECHAT_APP_ID");

	}

	/**
	 * Both getters read the default preferences on each call. They return an empty string when the
	 * key was never stored.
	 */
	public static class UserSession{
		public static  String getUserId()
		{
			return 	PrefsUtils.getPreferences(x.app().getApplicationContext()).getString("userId","");
		}
		public static  String getTicket()
		{
			return 	PrefsUtils.getPreferences(x.app().getApplicationContext()).getString("ticket","");
		}
	}

	/**
	 * Assigned in onCreate and held for the life of the process.
	 */
	PushAgent pushAgent;
}
