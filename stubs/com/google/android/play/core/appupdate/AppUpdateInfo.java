// Stand-in for Play Core app update (not served here): availability and store version code.
package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.UpdateAvailability;

public class AppUpdateInfo {
    private final int updateAvailability;
    private final int availableVersionCode;

    AppUpdateInfo(int updateAvailability, int availableVersionCode) {
        this.updateAvailability = updateAvailability;
        this.availableVersionCode = availableVersionCode;
    }

    public int updateAvailability() {
        return updateAvailability;
    }

    /**
     * Ignores appUpdateType, unlike Play Core, which also checks whether that flow type is
     * allowed.
     */
    public boolean isUpdateTypeAllowed(int appUpdateType) {
        return updateAvailability == UpdateAvailability.UPDATE_AVAILABLE;
    }

    public int availableVersionCode() {
        return availableVersionCode;
    }
}
