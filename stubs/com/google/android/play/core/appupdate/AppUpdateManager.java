// Stand-in for Play Core app update (not served here): checks for and starts updates.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.IntentSender;
import com.google.android.gms.tasks.Task;

public interface AppUpdateManager {
    Task<AppUpdateInfo> getAppUpdateInfo();

    boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, Activity activity,
            AppUpdateOptions options, int requestCode) throws IntentSender.SendIntentException;
}
