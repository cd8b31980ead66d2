package com.tapsdk.tapad;

public class TapAdConfig {
    public long mMediaId;
    /**
     * Stored ads are encrypted with the part of this key from index 32 on.
     */
    public String mMediaKey;
    public String mMediaVersion;
    public String gameChannel;
    public String mTapClientId;
    /**
     * Each config starts with its own default controller; a subclass can be set here to restrict
     * what is read.
     */
    public TapAdCustomController mCustomController = new TapAdCustomController();
}
