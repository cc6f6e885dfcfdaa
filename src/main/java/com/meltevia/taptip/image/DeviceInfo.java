/*
 * Builds device identification strings for the login calls. getDeviceInfo joins the platform,
 * model, SDK level and telephony device id with "@". getStoredDeviceId reads a saved token from
 * the app preferences. Both methods are static and keep no state.
 */
package com.meltevia.taptip.image;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.meltevia.taptip.config.AppConfigHandler;

import org.xutils.x;

/**
 * 获取设备信息
 */

public class DeviceInfo {

    //获取设备号
    public static String getDeviceInfo() {
        // The fallback stays when the telephony lookup throws, giving for example
        // "Android@<model>@<sdk>@NOIMEI".
        String imei = "NOIMEI";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) x.app()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            imei = telephonyManager.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        String SDK_VERSION = Build.VERSION.SDK_INT + "";
        String model = Build.MODEL;
        return "Android" + "@" + model + "@" + SDK_VERSION +
                "@" + imei;

    }


    public static String getStoredDeviceId() {

        // A missing or empty preference gives "" rather than null, so callers can send the result
        // as is.
        if (!TextUtils.isEmpty(AppConfigHandler.getPreference(AppConfigHandler.KEY_DEVICE_TOKEN))) {

            return (AppConfigHandler.getPreference(AppConfigHandler.KEY_DEVICE_TOKEN));
        }
        return ("");
    }
}
