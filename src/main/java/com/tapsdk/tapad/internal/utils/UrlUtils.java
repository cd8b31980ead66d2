package com.tapsdk.tapad.internal.utils;

public class UrlUtils {

    /**
     * The last path segment, without query or fragment.
     */
    public static String getFileName(String url) {
        String path = url.split("[?#]", 2)[0];
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
