// Stand-in for the Umeng push SDK's UTrack: click statistics, sent to Umeng's servers by the real
// SDK; there is no statistics server here, so it records nothing.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UTrack {
    private static final UTrack INSTANCE = new UTrack();

    public static UTrack getInstance(Context context) { return INSTANCE; }

    public void trackMsgClick(UMessage msg) {
    }
}
