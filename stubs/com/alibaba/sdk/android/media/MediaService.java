// Stand-in for the Alibaba media SDK's MediaService: upload() really stores the file, on the app's
// backend (the server stand-in) instead of Alibaba's: it POSTs the bytes on a background thread to
// System.getProperty("taptip.server") + "images/upload?dir=<dir>&name=<file name>", whose reply
// {status:"EXECUTE_SUCCESS", data:{uri}} gives the stored file's address (served under the app's
// image base). Progress, completion and failure reach the listener on the main looper.
package com.alibaba.sdk.android.media;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.sdk.android.media.upload.UploadListener;
import com.alibaba.sdk.android.media.upload.UploadOptions;
import com.alibaba.sdk.android.media.upload.UploadTask;
import com.alibaba.sdk.android.media.utils.FailReason;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class MediaService {

    /**
     * The namespace argument is never used here. The Alibaba SDK stores the file in that
     * namespace, whereas this stub always posts to the same server route with only options.dir and
     * the file name.
     */
    public void upload(final File file, String namespace, final UploadOptions options, final UploadListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final long total = file.length();
                long sent = 0;
                int code = -1;
                try {
                    String server = System.getProperty("taptip.server");
                    if (server == null) throw new IOException("taptip.server is not set");
                    HttpURLConnection c = (HttpURLConnection) new URL(server + "images/upload?dir="
                            + URLEncoder.encode(options.dir, "UTF-8") + "&name=" + URLEncoder.encode(file.getName(), "UTF-8")).openConnection();
                    c.setRequestMethod("POST");
                    c.setDoOutput(true);
                    c.setFixedLengthStreamingMode(total);
                    c.setRequestProperty("Content-Type", "application/octet-stream");
                    InputStream in = new FileInputStream(file);
                    OutputStream out = c.getOutputStream();
                    byte[] buf = new byte[64 * 1024];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                        sent += n;
                        final UploadTask progress = new UploadTask(sent, total, null);
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onUploading(progress);
                            }
                        });
                    }
                    in.close();
                    out.close();
                    code = c.getResponseCode();
                    InputStream body = code < 400 ? c.getInputStream() : c.getErrorStream();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    for (int n; body != null && (n = body.read(buf)) > 0; ) bytes.write(buf, 0, n);
                    JSONObject reply = new JSONObject(bytes.toString("UTF-8"));
                    if (!"EXECUTE_SUCCESS".equals(reply.optString("status"))) throw new IOException(reply.optString("msg"));
                    UploadTask.Result result = new UploadTask.Result();
                    result.uri = reply.getJSONObject("data").getString("uri");
                    final UploadTask done = new UploadTask(sent, total, result);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onUploadComplete(done);
                        }
                    });
                } catch (Exception e) {
                    final UploadTask failed = new UploadTask(sent, total, null);
                    final FailReason reason = new FailReason(code, e.getMessage());
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onUploadFailed(failed, reason);
                        }
                    });
                }
            }
        }).start();
    }
}
