/*
 * Sends a single xUtils HTTP request, POST or GET, and relays xUtils' lifecycle events to a
 * RequestCallback. Both methods follow the same order. First the callback's prepare builds the
 * RequestParams from the url, then each body parameter is logged. The request is then queued, and
 * xUtils' start, progress, success, error, cancel and finish events are mapped onto the callback's
 * methods. Nothing is sent when the callback is null.
 */
package com.meltevia.taptip.net;

import com.meltevia.taptip.util.LogUtils;

import org.xutils.common.Callback;
import org.xutils.common.util.KeyValue;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class HttpClient {

    /**
     * 发起请求，callback为空时不请求
     *
     * @param url      请求地址
     * @param callback 回调函数
     */
    public void post(String url, final RequestCallback callback) {

        if (callback != null) {
            // prepare runs synchronously on the calling thread before the request is queued.
            // params is final so the event handlers below can log its URI.
            final RequestParams params = callback.prepare(new RequestParams(url));
            for (int i = 0; i < params.getBodyParams().size(); i++) {
                KeyValue param = params.getBodyParams().get(i);
                // ticket为登录凭证，不输出到日志
                LogUtils.debug("请求参数：" + param.key + " = " + ("ticket".equals(param.key) ? "***" : param.value));
            }
            x.http().post(params, new Callback.ProgressCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    LogUtils.debug("请求成功:" + params.getUri().toLowerCase() + "\n" + result);
                    // The raw response string is logged in full with the lowercased URI, then
                    // handed on unparsed.
                    callback.onSuccess(result);
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    LogUtils.debug("请求失败:" + ex.getMessage());
                    // The Throwable itself is passed on, whereas cancellation below passes a fixed
                    // message string, so onError receives either type.
                    callback.onError(ex);
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                    LogUtils.debug("请求失败:" + cex);
                    callback.onError("请求取消");
                }

                @Override
                public void onFinished() {
                    // Forwarded for every request, whether it succeeded, failed or was cancelled,
                    // after the matching result event.
                    callback.onFinished("请求完成");
                }

                // Queue waiting is not reported to the callback.
                @Override
                public void onWaiting() {

                }

                @Override
                public void onStarted() {
                    LogUtils.debug("发起请求: " + params.getUri());

                    // onStart fires when xUtils actually starts the request, which can be after
                    // post has returned.
                    callback.onStart();
                }

                @Override
                public void onLoading(long total, long current, boolean isDownloading) {

                    callback.onLoading(total,current,isDownloading);

                }
            });
        }
    }


    /**
     * 发起请求，callback为空时不请求
     *
     * @param url      请求地址
     * @param callback 回调函数
     */
    public void get(String url, final RequestCallback callback) {

        if (callback != null) {
            // Same flow as post, but the request is queued with xUtils' GET.
            final RequestParams params = callback.prepare(new RequestParams(url));
            for (int i = 0; i < params.getBodyParams().size(); i++) {
                KeyValue param = params.getBodyParams().get(i);
                // ticket为登录凭证，不输出到日志
                LogUtils.debug("请求参数：" + param.key + " = " + ("ticket".equals(param.key) ? "***" : param.value));
            }
            x.http().get(params, new Callback.ProgressCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    LogUtils.debug("请求成功:" + params.getUri().toLowerCase() + "\n" + result);
                    callback.onSuccess(result);
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    LogUtils.debug("请求失败:" + ex.getMessage());
                    callback.onError(ex);
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                    LogUtils.debug("请求失败:" + cex);
                    callback.onError("请求取消");
                }

                @Override
                public void onFinished() {
                    callback.onFinished("请求完成");
                }

                @Override
                public void onWaiting() {

                }

                @Override
                public void onStarted() {
                    LogUtils.debug("发起请求: " + params.getUri());

                    callback.onStart();
                }

                @Override
                public void onLoading(long total, long current, boolean isDownloading) {

                    callback.onLoading(total,current,isDownloading);
                }
            });
        }
    }

    /**
     * 请求回调
     */
    public interface RequestCallback {

        /**
         * Gets a fresh RequestParams built from the url and returns the one to send, which may be
         * the same instance after parameters are added.
         */
        RequestParams prepare(RequestParams params);


        /**
         * 请求开始时调用
         */
        void onStart();

        /**
         * 上传或下载的进度发生更改时调用
         *
         * @param total
         * @param current
         * @param isDownloading
         */
        void onLoading(long total, long current, boolean isDownloading);

        /**
         * 请求成功时调用
         *
         * @param result 请求结果(String)
         */
        void onSuccess(Object result);

        /**
         * 请求失败或取消时调用
         *
         * @param errorMsg 错误信息
         */
        void onError(Object errorMsg);

        /**
         * 请求回调完成时调用
         *
         * @param finishedMsg
         */
        void onFinished(Object finishedMsg);
    }
}
