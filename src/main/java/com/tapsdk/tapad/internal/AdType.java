/*
 * The kinds of ad that the loaders can be asked for.
 */
package com.tapsdk.tapad.internal;

public enum AdType {
    Banner, RewardedAd, NativeFeedAd
}
