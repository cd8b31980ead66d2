package com.tapsdk.tapad.internal.utils;

import com.tapsdk.tapad.ContextHolder;

import java.io.File;

public class CachePathUtils {

    /**
     * A folder under the application's cache directory for the kind of file, named by its
     * extension.
     */
    public static String getDirectory(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // For example, "a.mp4" goes in folder "mp4" and a name with no dot goes in "other"; this
        // needs ContextHolder.appContext to be set.
        String kind = dot >= 0 ? fileName.substring(dot + 1) : "other";
        return new File(new File(ContextHolder.appContext.getCacheDir(), "tapad"), kind).getPath();
    }
}
