package com.tapsdk.tapad;

import com.tapsdk.tapad.internal.net.HttpClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Named HTTP clients: "TapAdSDK" for the ad API and "AdMaterial" for apk records. The caller
 * registers the base URL of each name.
 */
public class HttpClientManager {

    /**
     * This is a concurrent map because registration and lookups may happen on different threads.
     */
    private final Map<String, HttpClient> clients = new ConcurrentHashMap<>();

    /**
     * The holder class creates the single instance at the first getInstance call, and class
     * initialisation makes that thread-safe.
     */
    static class InstanceHolder {
        public static HttpClientManager INSTANCE = new HttpClientManager();
    }

    public static HttpClientManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private HttpClientManager() {
        // nothing
    }

    public void register(String name, String baseUrl) {
        // Registering a name again replaces its client.
        clients.put(name, new HttpClient(baseUrl));
    }

    public HttpClient getClient(String name) {
        // Returns null for a name that has not been registered yet.
        return clients.get(name);
    }
}
