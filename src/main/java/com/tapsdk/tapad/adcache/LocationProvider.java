/*
 * Keeps the latest device location for ad requests. requestLocation starts at most one
 * asynchronous fix at a time and stores the result along with how long it took, and setLocation
 * supplies a location from outside. getLocation prefers the fetched fix over the externally set
 * one and pairs it with the last measured duration.
 */
package com.tapsdk.tapad.adcache;

import android.location.Location;
import android.util.Pair;

import com.tapsdk.tapad.ContextHolder;
import com.tapsdk.tapad.TapAdLocation;
import com.tapsdk.tapad.internal.Callback;
import com.tapsdk.tapad.internal.utils.DeviceUtils;
import com.tapsdk.tapad.internal.utils.TapADLogger;

public class LocationProvider {
    /**
     * Prevents overlapping requests. It is cleared in both callbacks, so a new request can start
     * after either outcome.
     */
    private volatile boolean requesting = false;

    //记录请求开始时间，用于计算本次定位耗时
    private long requestStartTime = -1;
    /**
     * Milliseconds the last successful fix took, reset to 0 by setLocation.
     */
    private long lastDuration = 0;
    // 每次成功发起申请后缓存的定位位置
    private TapAdLocation location = null;
    // 外部设置的定位位置
    private TapAdLocation lastLocation = null;

    private LocationProvider(){
    }

    public static LocationProvider getInstance() {
        return LocationHolder.INSTANCE;
    }
    public Pair<TapAdLocation, Long> getLocation() {
        // Once any fetched fix exists, values passed to setLocation are no longer returned. For
        // example, after a fetched fix, setLocation(x) still yields the fetched fix.
        return Pair.create(location == null ? lastLocation : location, lastDuration);
    }

    public void setLocation(TapAdLocation location) {
        this.lastLocation = location;
        lastDuration = 0;
    }

    public void requestLocation() {
        synchronized (LocationProvider.class) {
            if (!requesting) {
                requesting = true;
                requestStartTime = System.currentTimeMillis();
                TapADLogger.d("start getLocation");
                DeviceUtils.getLocation(ContextHolder.appContext, new Callback<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        TapADLogger.d("getLocation onSuccess:" + location);
                        LocationProvider.this.location = new TapAdLocation(location.getLatitude(), location.getLongitude(), location.getAccuracy());
                        requesting = false;
                        // For example, a start at 1000 ms and a callback at 1350 ms give a
                        // lastDuration of 350.
                        lastDuration = System.currentTimeMillis() - requestStartTime;
                        requestStartTime = -1;
                    }

                    @Override
                    public void onFail(Exception exception) {
                        TapADLogger.d("getLocation fail:" + (exception != null ? exception.getMessage() : ""));
                        // A failure keeps the earlier cached fix and duration.
                        requesting = false;
                        requestStartTime = -1;
                    }

                });
            }
        }
    }

    static class LocationHolder {
        public static LocationProvider INSTANCE = new LocationProvider();
    }
}
