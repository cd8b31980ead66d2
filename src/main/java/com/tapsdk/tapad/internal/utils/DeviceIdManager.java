/*
 * An enum singleton that hands out one id per installation. On first use it initializes
 * LocalStorage from ContextHolder if nothing has done so yet.
 */
package com.tapsdk.tapad.internal.utils;

import com.tapsdk.tapad.ContextHolder;
import com.tapsdk.tapad.internal.storage.LocalStorage;

import java.util.UUID;

/**
 * An id made once and kept in LocalStorage, so it stays the same after a restart.
 */
public enum DeviceIdManager {
    INSTANCE;

    private static final String KEY_DEVICE_ID = "device_id";

    private volatile String deviceId;

    /**
     * synchronized, so concurrent first calls cannot create two different ids.
     */
    public synchronized String getDeviceId() {
        if (deviceId == null) {
            if (!LocalStorage.isInitialized()) {
                LocalStorage.init(ContextHolder.appContext);
            }
            LocalStorage storage = LocalStorage.getInstance("DeviceId");
            // Without storage the id is a fresh UUID kept only in memory, so it changes after a
            // restart.
            String stored = storage != null ? storage.getString(KEY_DEVICE_ID, "") : "";
            if (stored.length() > 0) {
                deviceId = stored;
            } else {
                deviceId = UUID.randomUUID().toString();
                if (storage != null) {
                    storage.putString(KEY_DEVICE_ID, deviceId);
                }
            }
        }
        return deviceId;
    }
}
