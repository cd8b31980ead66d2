package com.tapsdk.tapad.model.entities;

/**
 * The exposure state the server reports for one ad, matched by track id.
 */
public class AdExpoInfo {
    public String trackId;
    /**
     * 1 when the ad may still be shown.
     */
    public int expoStatus;
}
