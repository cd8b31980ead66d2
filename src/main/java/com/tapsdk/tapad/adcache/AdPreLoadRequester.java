/*
 * Builds a JSON body of device id, media id and a track id array, posts it to the pre-load config
 * endpoint through the shared "TapAdSDK" HTTP client, and returns the response's data payload. The
 * post returns its parsed result directly, so the calling thread waits for the whole round trip.
 */
package com.tapsdk.tapad.adcache;

import com.tapsdk.tapad.HttpClientManager;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.internal.net.HttpClient;
import com.tapsdk.tapad.internal.net.ApiResponse;
import com.tapsdk.tapad.internal.net.exception.ApiException;
import com.tapsdk.tapad.internal.net.json.JsonTypeRef;
import com.tapsdk.tapad.internal.utils.DeviceIdManager;
import com.tapsdk.tapad.model.entities.AdExpoResult;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdPreLoadRequester {

    public AdExpoResult fetchPreLoadConfig(TapAdConfig config, List<String> trackIds)
            throws JSONException, ApiException, IOException, NullPointerException {
        HttpClient client = HttpClientManager.getInstance().getClient("TapAdSDK");
        //Query parameters
        Map<String, String> query = new HashMap<>();
        //Headers
        Map<String, String> headerMap = new HashMap<>();
        //Request json body
        JSONObject bodyJson = new JSONObject();
        try {
            bodyJson.put("device_id", DeviceIdManager.INSTANCE.getDeviceId());
            bodyJson.put("media_id", config.mMediaId);
            JSONArray tracks = new JSONArray();
            // Track ids keep the list's order, and an empty list sends an empty "track_id" array.
            // A null list throws here, and that exception is not caught, so no request is sent.
            for (int i = 0; i < trackIds.size(); i++) {
                tracks.put(trackIds.get(i));
            }
            bodyJson.put("track_id", tracks);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The anonymous JsonTypeRef subclass captures the full generic type
        // ApiResponse<AdExpoResult>, so the response can be parsed into it.
        ApiResponse<AdExpoResult> result = client.post(new JsonTypeRef<ApiResponse<AdExpoResult>>() {
        }, "/ad-config/pre_load", headerMap, query, bodyJson);
        // If post returns null, this line throws the declared NullPointerException.
        return result.data;
    }

}
