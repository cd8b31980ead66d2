/*
 * A process-wide singleton that fires a GET to a click URL on OkHttp's own dispatcher threads.
 */
package com.tapsdk.tapad.internal.tracker;

import com.tapsdk.tapad.internal.net.HttpClient;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends click reports off the main thread; the answers are not used.
 */
public class ClickTracker {

    static class InstanceHolder {
        public static ClickTracker INSTANCE = new ClickTracker();
    }

    public static ClickTracker getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void reportClick(String url) {
        // Null or empty URLs are skipped. A malformed one makes Request.Builder.url throw
        // IllegalArgumentException on the caller's thread.
        if (url == null || url.length() == 0) {
            return;
        }
        HttpClient.okHttpClient.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Closing the response releases its connection back to the shared pool.
                response.close();
            }
        });
    }
}
