package com.tapsdk.tapad.internal.install;

import com.tapsdk.tapad.adcache.UninstalledAdStore;
import com.tapsdk.tapad.model.entities.UninstalledAdInfo;

public class InstallRecorder {

    /**
     * The package is now installed, so the uninstalled-ad record of that package, and only that
     * one, is cleared.
     */
    public static void recordInstalled(String packageName) {
        UninstalledAdInfo info = UninstalledAdStore.get();
        // A null argument, or no stored record, clears nothing.
        if (info != null && info.packageName != null && info.packageName.equals(packageName)) {
            UninstalledAdStore.clear();
        }
    }
}
