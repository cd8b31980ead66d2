/*
 * Maps the active connection reported by ConnectivityManager to a numeric code string, falling
 * back to "0" whenever the type cannot be read or is neither wifi nor cellular.
 */
package com.tapsdk.tapad.internal.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    /**
     * The connection as a number in text: "0" unknown or none, "2" wifi, "3" cellular.
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        // A missing connectivity service, no active network, or a network not yet connected all
        // give "0" before the type is looked at.
        if (info == null || !info.isConnected()) {
            return "0";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "2";
            case ConnectivityManager.TYPE_MOBILE:
                return "3";
            // Other transports such as ethernet also land here, so "0" does not tell no connection
            // from an unlisted one.
            default:
                return "0";
        }
    }
}
