package com.tapsdk.tapad.internal.exposure;

import android.view.ViewGroup;

/**
 * Handed in by the library's caller: reports an ad once the given percentage of its container is
 * shown.
 */
public interface ExposureTracker<T> {
    /**
     * For example, a thresholdPercent of 50 means half of the container must be on screen.
     */
    void startTracking(ViewGroup container, T ad, int thresholdPercent);
}
