/*
 * Reads and writes the app's stored preferences through PrefsUtils and applies a remote
 * configuration string. applyExtraConfig parses the JSON, copies launcher ad values and a
 * notification marker into preferences, and compares the installed version code with a remote one
 * to decide whether to show an update dialog on the main screen held by MainActivity.activityRef.
 * The single dialog lives in the static updateDialog field, which both update branches read and
 * replace. Because it may build and show a dialog, applyExtraConfig belongs on the main thread.
 */
package com.meltevia.taptip.config;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.meltevia.taptip.activities.MainActivity;
import com.meltevia.taptip.util.PrefsUtils;
import com.pelsarix.util.JsonUtils;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.x;

public class AppConfigHandler {
	/**
	 * Kept between calls so a later config can reuse or re-show the dialog instead of stacking a
	 * new one. The forced branch records the dialog's owner activity to tell whether the dialog
	 * still belongs to the current main screen.
	 */
	static AlertDialog updateDialog;
	public static String PLATFORM_ANDROID = "android";
	public static String KEY_AD_VERSION = "adVersion";
	public static String KEY_AD_ACTION_URL = "adactionUrl";
	public static String KEY_AD_IMAGE_URL = "adimageUrl";
	public static String KEY_NOTIFICATION = "notification";
	public static String KEY_DEVICE_TOKEN = "deviceToken";

	public static String getUserId() {
		return PrefsUtils.getPreferences(x.app()).getString("userId", "");
	}

	public static String getTicket() {
		return PrefsUtils.getPreferences(x.app()).getString("ticket", "");
	}

	public static int getVersionCode() {
		// Fallback returned only if the package lookup throws NameNotFoundException.
		int versionCode = 15;
		try {
			PackageManager packageManager = x.app().getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(x.app().getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	public static String getAdVersion() {
		// Defaults to "0" when nothing is stored, unlike the other getters here, which default to
		// an empty string.
		return PrefsUtils.getPreferences(x.app()).getString(KEY_AD_VERSION, "0");
	}

	public static String getPreference(String key) {
		return PrefsUtils.getPreferences(x.app()).getString(key, "");
	}

	public static void savePreference(String key, String value) {
		PrefsUtils.putString(x.app(), key, value);
	}

	public static void applyExtraConfig(String configString) {
		JSONObject infoJson;
		try {
			// A malformed string throws JSONException, which is caught at the end. Preferences
			// written before the failing step stay written.
			infoJson = new JSONObject(configString);
			if (infoJson.has("extra")) {
				JSONObject extraJson = infoJson.getJSONObject("extra");
				if (extraJson.has("launcherInfo")) {
					JSONObject adJson = extraJson.getJSONObject("launcherInfo");
					// The three ad values are written one after another with no rollback.
					PrefsUtils.putString(x.app(), KEY_AD_VERSION, JsonUtils.optStringFromKeys(adJson, "", new String[]{}));
					PrefsUtils.putString(x.app(), KEY_AD_ACTION_URL, JsonUtils.optStringFromKeys(adJson, "", new String[]{}));
					PrefsUtils.putString(x.app(), KEY_AD_IMAGE_URL, JsonUtils.optStringFromKeys(adJson, "", new String[]{}));
				}

				// Only the key's presence matters: its value is ignored and the marker "1" is
				// stored.
				if (extraJson.has("notification")) {
					PrefsUtils.putString(x.app(), KEY_NOTIFICATION, "1");
				}

				if (extraJson.has("updateInfo")) {
					JSONObject updateJson = extraJson.getJSONObject("updateInfo");
					// Prompts only when the installed code is lower than the remote one and a main
					// screen exists. For example, installed 14 against remote 16 shows a dialog,
					// while 16 against 16 does nothing. 15 is the fallback argument for the remote
					// value.
					if (getVersionCode() < JsonUtils.optIntFromKeys(updateJson, 15, new String[]{}) && MainActivity.activityRef.get() != null) {
						// A value of 1 selects the forced prompt, which cannot be cancelled and
						// has no negative button. Any other value selects the optional prompt.
						if (1 == JsonUtils.optIntFromKeys(updateJson, 0, new String[]{})) {
							// A dialog built for an earlier, destroyed main screen is built anew.
							if (updateDialog != null && updateDialog.getOwnerActivity() == MainActivity.activityRef.get()) {
								if (!updateDialog.isShowing()) {
									updateDialog.show();
								}
							} else {
								updateDialog = new AlertDialog.Builder(MainActivity.activityRef.get())
										.setTitle("")
										.setMessage("" + JsonUtils.optStringFromKeys(updateJson, "", new String[]{}))
										.setCancelable(false)
										.setPositiveButton("", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// Keep the dialog open after the button click
												try {
													// mShowing is declared on android.app.Dialog, the
													// superclass of AlertDialog. Setting it to false
													// makes the dismiss that follows the click return
													// early, so the dialog stays up. If the field is
													// missing, the error is printed and the market still
													// opens.
													Field field = updateDialog.getClass().getSuperclass().getDeclaredField("mShowing");
													field.setAccessible(true);
													field.set(updateDialog, false);
												} catch (NoSuchFieldException e) {
													e.printStackTrace();
												} catch (IllegalAccessException e) {
													e.printStackTrace();
												}
												MarketHelper.openAppMarket();
											}
										})
										.show();
								updateDialog.setOwnerActivity(MainActivity.activityRef.get());
							}
						} else {
							// The optional prompt is built only while no dialog exists. An
							// existing one, whether shown or dismissed, is left untouched.
							if (updateDialog == null) {
								updateDialog = new AlertDialog.Builder(MainActivity.activityRef.get())
										.setTitle("")
										.setMessage("" + JsonUtils.optStringFromKeys(updateJson, "", new String[]{}))
										.setPositiveButton("", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												try {
													Field field = updateDialog.getClass().getSuperclass().getDeclaredField("mShowing");
													field.setAccessible(true);
													field.set(updateDialog, false);
												} catch (NoSuchFieldException e) {
													e.printStackTrace();
												} catch (IllegalAccessException e) {
													e.printStackTrace();
												}
												MarketHelper.openAppMarket();
											}
										}).setNegativeButton("", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												try {
													Field field = updateDialog.getClass().getSuperclass().getDeclaredField("mShowing");
													field.setAccessible(true);
													// Restores mShowing to true before dismissing,
													// because dismiss returns early while it is false,
													// which is the state after an earlier positive
													// click.
													field.set(updateDialog, true);
													updateDialog.dismiss();
												} catch (NoSuchFieldException e) {
													e.printStackTrace();
												} catch (IllegalAccessException e) {
													e.printStackTrace();
												}

											}
										})
										.show();
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
