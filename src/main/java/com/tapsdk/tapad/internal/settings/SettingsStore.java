package com.tapsdk.tapad.internal.settings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Settings the caller stores, such as "sdk_type" and "feed_size".
 */
public class SettingsStore {

    /**
     * A ConcurrentHashMap rejects null keys and null values, so putting null throws.
     */
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    static class InstanceHolder {
        public static SettingsStore INSTANCE = new SettingsStore();
    }

    public static SettingsStore getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    /**
     * The stored value when it is of the given type, else the default.
     */
    public <T> T get(String key, Class<T> type, T defaultValue) {
        Object value = values.get(key);
        // A missing key gives the default, because isInstance is false for null; a wrong type does
        // too, so an Integer read as Long returns the default.
        return type.isInstance(value) ? type.cast(value) : defaultValue;
    }
}
