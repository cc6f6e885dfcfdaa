/*
 * Downloads the server configuration, writes its "data" part to the file at App.configPath, and
 * reads that file back as JSON. readConfig depends on that file being present, so it throws until
 * a fetch has written it.
 */
package com.meltevia.taptip.service;

import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.meltevia.taptip.activities.App;
import com.meltevia.taptip.util.LogUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import org.xutils.http.RequestParams;

public class ConfigLoader extends ApiClient {

    public void fetchConfig(Application application, ResultCallback callback) {
        RequestParams params = new RequestParams(BASE_URL+CONFIG_PATH);
        // 1000 * 60 * 60 = 3,600,000, which is one hour in milliseconds.
        params.setCacheMaxAge(1000 * 60 * 60);
        requestWithCallback(params, new ResultCallback() {
            // The caller's onStart is not forwarded, so only success and error reach it.
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                if(jsonObject.containsKey("data")) {
                    try {
                        File file = new File(App.configPath);
                        if (!file.exists()) {
                            file.createNewFile();
                        }
                        // FileWriter opened without append truncates the file, so each fetch
                        // replaces the whole previous config instead of adding to it.
                        BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file));
                        bufferedWriter.write(jsonObject.getString("data"));
                        bufferedWriter.flush();
                        bufferedWriter.close();
                        LogUtils.debug("写入配置文件: "+file.getAbsolutePath());
                        // The caller gets the whole reply only after the file is written; a write
                        // failure goes to onError instead.
                        callback.onSuccess(jsonObject);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onError(e.getMessage());
                    }
                } else {
                    // A success reply that lacks "data" is reported as a protocol error, and
                    // nothing is written.
                    onError("协议错误");
                }
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
    }

    /**
     * readLine strips line breaks, so the lines are joined directly. JSON accepts this, since its
     * line breaks are only whitespace between tokens. The method throws if the file is missing or
     * its content does not parse.
     */
    public static JSONObject readConfig() throws Exception {
        File file = new File(App.configPath);
        BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
        String line = null;
        StringBuffer stringBuffer = new StringBuffer();
        while ((line = bufferedReader.readLine()) != null) {
            stringBuffer.append(line);
        }
        bufferedReader.close();
        return JSON.parseObject(stringBuffer.toString());
    }
}
