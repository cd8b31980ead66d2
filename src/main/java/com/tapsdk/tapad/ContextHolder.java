package com.tapsdk.tapad;

import android.content.Context;

/**
 * The application context, set once by the library's caller before any loader runs.
 */
public class ContextHolder {
    /**
     * This is volatile so that a context set on one thread is seen by loader threads.
     */
    public static volatile Context appContext;
}
