/*
 * Keeps string pairs in a concurrent in-memory map backed by the LocalStorage store named
 * CACHE_NAME. Writes go to both. A read that misses the map loads the value from storage and
 * caches it. The constructor initializes LocalStorage with the application context the first time
 * it is needed.
 */
package com.tapsdk.tapad.internal.cache;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.tapsdk.tapad.internal.storage.LocalStorage;

public final class SimpleCache implements KeyValueCache {

    public final static String CACHE_NAME = "SimpleCache";

    private final Map<String, String> memory = new ConcurrentHashMap<>();

    private LocalStorage storage;
    private static volatile Context appContext;



    public SimpleCache(Context context) {
        // A null context leaves storage unset: put is then ignored, get returns "", and remove and
        // clear touch only the map.
        if (context == null) return;
        appContext = context.getApplicationContext();

        if (!LocalStorage.isInitialized()) {
            LocalStorage.init(appContext);
        }

        storage = LocalStorage.getInstance(CACHE_NAME);
    }

    @Override
    public void remove(String key) {
        memory.remove(key);
        if (storage != null) storage.remove(key);
    }

    @Override
    public void put(String key, String value) {

        if (storage == null) return;

        memory.put(key, value);
        storage.putString(key, value);

    }

    @Override
    public String get(String key) {
        if (storage == null) return "";

        if (memory.containsKey(key)) {
            return memory.get(key);
        }

        // A missing key reads as "" and that value is cached, unless a put got there first.
        String value = storage.getString(key, "");
        memory.putIfAbsent(key, value);
        return value;
    }

    @Override
    public void clear() {
        memory.clear();
        if (storage != null) storage.clear();
    }
}
