/*
 * Which ad space is asked for, and for which user.
 */
package com.tapsdk.tapad;

public class AdRequest {
    public int spaceId;
    public String userId;
    public String extra1;
}
