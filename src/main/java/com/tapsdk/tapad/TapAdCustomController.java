package com.tapsdk.tapad;

/**
 * What the app allows the library to read; the caller may subclass it.
 */
public class TapAdCustomController {

    public boolean isCanUsePhoneState() {
        return true;
    }

    /**
     * Sent instead of the device IMEI when phone-state access is not allowed.
     */
    public String getDevImei() {
        // Returns empty by default.
        return "";
    }

    public CustomUser provideCustomUser() {
        // Returns null when the app provides no custom user data.
        return null;
    }
}
