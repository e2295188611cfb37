// Stand-in for Play Core app update (not served here): compares /play-store-catalog.txt with the installed version.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.install.model.UpdateAvailability;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class AppUpdateManagerFactory {
    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager() {
            @Override
            public Task<AppUpdateInfo> getAppUpdateInfo() {
                try {
                    long installed = context.getPackageManager()
                            .getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
                    // Read from a bundled resource, not from the Play Store as in Play Core.
                    long store = storeVersionCode();
                    int availability = store > installed ? UpdateAvailability.UPDATE_AVAILABLE
                            : UpdateAvailability.UPDATE_NOT_AVAILABLE;
                    return new Task<>(new AppUpdateInfo(availability, (int) store), null);
                } catch (Exception e) {
                    return new Task<>(null, e);
                }
            }

            @Override
            public boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, Activity activity,
                    AppUpdateOptions options, int requestCode) {
                if (appUpdateInfo.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE) {
                    return false;
                }
                // Opens the store's app page and ignores options, unlike Play Core, which starts
                // the in-app update flow of the chosen type.
                activity.startActivityForResult(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + context.getPackageName())), requestCode);
                return true;
            }
        };
    }

    private static long storeVersionCode() throws IOException {
        try (InputStream in = AppUpdateManagerFactory.class.getResourceAsStream("/play-store-catalog.txt")) {
            String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            for (String line : text.split("\n")) {
                String[] parts = line.trim().split(",");
                if (parts.length == 2 && parts[0].equals("app")) {
                    return Long.parseLong(parts[1].trim());
                }
            }
        }
        return 0;
    }
}
