/*
 * A thin wrapper over SharedPreferences, with one static application context shared by every
 * instance. init must receive a context before getInstance returns anything.
 */
package com.tapsdk.tapad.internal.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Named SharedPreferences stores of the context last given to init.
 */
public class LocalStorage {

    private static volatile Context appContext;

    private final String name;

    private LocalStorage(String name) {
        this.name = name;
    }

    private SharedPreferences preferences() {
        // Looked up on each call rather than cached; an instance holds only its name.
        return appContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static boolean isInitialized() {
        return appContext != null;
    }

    public static void init(Context context) {
        if (context != null) {
            // A null context is ignored, so a later null cannot undo an earlier init.
            appContext = context.getApplicationContext();
        }
    }

    /**
     * Null until init has been given a context.
     */
    public static LocalStorage getInstance(String name) {
        return appContext == null ? null : new LocalStorage(name);
    }

    public String getString(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        // apply changes memory at once and writes to disk in the background, so a process death
        // right after may lose the change.
        preferences().edit().putString(key, value).apply();
    }

    public void remove(String key) {
        preferences().edit().remove(key).apply();
    }

    public void clear() {
        preferences().edit().clear().apply();
    }
}
