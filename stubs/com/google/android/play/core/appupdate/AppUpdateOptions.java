// Stand-in for Play Core app update (not served here): holds the chosen update type.
package com.google.android.play.core.appupdate;

public class AppUpdateOptions {
    private final int appUpdateType;

    AppUpdateOptions(int appUpdateType) {
        this.appUpdateType = appUpdateType;
    }

    public static Builder newBuilder(int appUpdateType) {
        return new Builder(appUpdateType);
    }

    public int appUpdateType() {
        return appUpdateType;
    }

    public static class Builder {
        private final AppUpdateOptions options;

        Builder(int appUpdateType) {
            options = new AppUpdateOptions(appUpdateType);
        }

        public AppUpdateOptions build() {
            return options;
        }
    }
}
