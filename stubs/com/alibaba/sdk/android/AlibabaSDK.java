// Stand-in for the Alibaba SDK's AlibabaSDK: init always succeeds (answered on the main looper),
// and the one service the app asks for is the MediaService stand-in.
package com.alibaba.sdk.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.sdk.android.callback.InitResultCallback;
import com.alibaba.sdk.android.media.MediaService;

public class AlibabaSDK {
    private static final MediaService MEDIA_SERVICE = new MediaService();

    public static void asyncInit(Context context, final InitResultCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        });
    }

    public static <T> T getService(Class<T> type) {
        return type.cast(MEDIA_SERVICE);
    }
}
