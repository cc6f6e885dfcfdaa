// Stand-in for the Alibaba media SDK's UploadOptions: the folder (dir) the file is stored in and
// its aliases.
package com.alibaba.sdk.android.media.upload;

public class UploadOptions {
    public final String dir;
    public final String aliases;

    private UploadOptions(Builder builder) {
        dir = builder.dir;
        aliases = builder.aliases;
    }

    public static class Builder {
        private String dir = "/";
        private String aliases;

        public Builder dir(String dir) {
            this.dir = dir;
            return this;
        }

        public Builder aliases(String aliases) {
            this.aliases = aliases;
            return this;
        }

        public UploadOptions build() {
            return new UploadOptions(this);
        }
    }
}
