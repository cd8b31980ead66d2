/*
 * Static readers of app, device, locale, storage, operator and location facts, each asking an
 * Android system service, resource or Build field afresh on every call with nothing kept between
 * calls. Several take the caller's Context, but getPhysicalMemoryBytes reads
 * ContextHolder.appContext, which must already be set. getImei and getLocation check runtime
 * permissions before touching their services, and getLocation answers through a Callback instead
 * of a return value.
 */
package com.tapsdk.tapad.internal.utils;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.tapsdk.tapad.ContextHolder;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.internal.Callback;

import java.util.List;
import java.util.Locale;

/**
 * Device facts read from Android.
 */
public class DeviceUtils {

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Reads versionName of this app's own package; the catch turns a missing package into "", so
     * callers never handle the checked exception.
     */
    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getCarrier(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Gives the registered network operator's name, or "" when the device offers no telephony
        // service to ask.
        return telephonyManager != null ? telephonyManager.getNetworkOperatorName() : "";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    /**
     * Width at index 0, height at index 1, in pixels.
     */
    public static int[] getScreenSize(Context context) {
        // Both values come from the resources' current display metrics, width first as the
        // method's contract requires.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /**
     * "" without the phone-state permission or when the system refuses it.
     */
    public static String getImei(Context context) {
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        try {
            String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getImei();
            // A null IMEI also becomes "", so together with the two early returns the result is
            // never null.
            return imei != null ? imei : "";
        } catch (Exception e) {
            return "";
        }
    }

    public static String getAndroidId(Context context, TapAdConfig config) {
        // Reads the ANDROID_ID value from the secure settings table through the context's content
        // resolver.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static boolean isTablet(Context context) {
        // Masks screenLayout down to its size bits and compares them with LARGE, so LARGE (3) and
        // XLARGE (4) count as tablets while SMALL (1) and NORMAL (2) do not.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    public static String getDeviceName() {
        return Build.DEVICE;
    }

    /**
     * Total RAM from MemoryInfo.totalMem; it uses ContextHolder.appContext instead of a parameter,
     * so that field has to be set before the first call.
     */
    public static long getPhysicalMemoryBytes() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) ContextHolder.appContext.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        return memoryInfo.totalMem;
    }

    public static long getDiskSizeBytes() {
        // Total capacity, not free space, of the file system that holds the data directory.
        return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
    }

    /**
     * The launcher activities of the device.
     */
    public static List<ResolveInfo> queryActivities(Context context) {
        // Matches activities declared for ACTION_MAIN with CATEGORY_LAUNCHER, the entries a home
        // screen shows; flags 0 add no extra filter.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return context.getPackageManager().queryIntentActivities(intent, 0);
    }

    public static List<PackageInfo> getInstalledPackages(Context context) {
        // Flags 0 request no optional sections, so each PackageInfo carries only its basic fields.
        return context.getPackageManager().getInstalledPackages(0);
    }

    /**
     * The newest last known location of the enabled providers; onFail when there is none or no
     * location permission.
     */
    public static void getLocation(Context context, Callback<Location> callback) {
        // Fine or coarse permission is enough; only when both are missing does the callback fail
        // and the method return before asking LocationManager.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            callback.onFail(new SecurityException("no location permission"));
            return;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        // getProviders(true) yields enabled providers only, and their cached fixes are compared by
        // getTime, so a GPS fix at time 1000 loses to a network fix at 2000; no fresh fix is
        // requested.
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        // Exactly one of onSuccess or onFail runs, synchronously, before the method returns.
        if (best != null) {
            callback.onSuccess(best);
        } else {
            callback.onFail(new Exception("no location"));
        }
    }
}
