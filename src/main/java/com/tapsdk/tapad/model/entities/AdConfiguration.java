/*
 * Holds the fetched ad configuration: the splash wait in milliseconds and default images for
 * horizontal and vertical layouts.
 */
package com.tapsdk.tapad.model.entities;

public class AdConfiguration {
    public DefaultImages defaultImages;
    public long splashTimeoutDurationInMillis;

    public static class DefaultImages {
        public ImageInfo horizontalDefaultImageInfo;
        public ImageInfo verticalDefaultImageInfo;
    }
}
