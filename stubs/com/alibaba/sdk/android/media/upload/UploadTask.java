// Stand-in for the Alibaba media SDK's UploadTask: bytes sent so far in this upload, the file's
// size, and once complete the stored file's address (Result.uri).
package com.alibaba.sdk.android.media.upload;

public class UploadTask {
    private final long current;
    private final long total;
    private final Result result;

    public UploadTask(long current, long total, Result result) {
        this.current = current;
        this.total = total;
        this.result = result;
    }

    public long getCurrent() {
        return current;
    }

    public long getTotal() {
        return total;
    }

    public Result getResult() {
        return result;
    }

    public static class Result {
        public String uri;
    }
}
