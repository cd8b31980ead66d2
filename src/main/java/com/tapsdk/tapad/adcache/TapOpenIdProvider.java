package com.tapsdk.tapad.adcache;

/**
 * The signed-in user's open id comes from the sign-in service, which is not part of this library:
 * a plain holder that the caller sets.
 */
public class TapOpenIdProvider {

    /**
     * Empty until the caller sets it; volatile so other threads see the latest value.
     */
    private volatile String tapOpenId = "";

    private TapOpenIdProvider() {
    }

    public static TapOpenIdProvider getInstance() {
        return OpenIdHolder.INSTANCE;
    }

    public String getTapOpenId() {
        return tapOpenId;
    }

    public void setTapOpenId(String tapOpenId) {
        this.tapOpenId = tapOpenId;
    }

    /**
     * The single instance is created at the first getInstance call.
     */
    static class OpenIdHolder {
        public static TapOpenIdProvider INSTANCE = new TapOpenIdProvider();
    }
}
