// Stand-in for com.bytedance.sdk.openadsdk.api.init.PAGConfig (Pangle ads SDK).
package com.bytedance.sdk.openadsdk.api.init;

public final class PAGConfig {
    private final String appId;
    private final String packageName;
    private final boolean debugLog;

    private PAGConfig(Builder b) {
        this.appId = b.appId;
        this.packageName = b.packageName;
        this.debugLog = b.debugLog;
    }

    public String getAppId() {
        return appId;
    }

    public static final class Builder {
        private String appId;
        private String packageName;
        private boolean debugLog;

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setPackageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public Builder debugLog(boolean debugLog) {
            this.debugLog = debugLog;
            return this;
        }

        public PAGConfig build() {
            return new PAGConfig(this);
        }
    }
}
