/*
 * Contract for a string-keyed cache of string values with put, get, remove and clear.
 */
package com.tapsdk.tapad.internal.cache;

public interface KeyValueCache {

    void remove(String key);

    void put(String key, String value);

    String get(String key);

    void clear();
}
