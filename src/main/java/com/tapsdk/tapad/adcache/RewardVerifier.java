/*
 * Posts a reward check for one ad to the reward verification endpoint. The body carries the user
 * id, the ad's track id and an optional extra string. The request goes through the shared client's
 * postRx, and the returned Observable emits only the response's data payload.
 */
package com.tapsdk.tapad.adcache;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.HttpClientManager;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.internal.net.HttpClient;
import com.tapsdk.tapad.internal.net.ApiResponse;
import com.tapsdk.tapad.internal.net.json.JsonTypeRef;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.RewardResult;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardVerifier {


    public Observable<RewardResult> verifyReward(AdRequest adRequest, AdInfo adInfo, TapAdConfig config) {
        HttpClient client = HttpClientManager.getInstance().getClient("TapAdSDK");
        //Request json body
        JSONObject bodyJson = new JSONObject();
        try {
            bodyJson.put("user_id", adRequest.userId);
            bodyJson.put("track_id", adInfo.trackId);
            // Extra is sent only when non-empty, so null and "" both leave the key out.
            if (adRequest.extra1 != null && adRequest.extra1.length() > 0) {
                bodyJson.put("extra", adRequest.extra1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return client.postRx(new JsonTypeRef<ApiResponse<RewardResult>>() {
        }, "/ad-config/reward_verify", new HashMap<String, String>(), new HashMap<String, String>(), bodyJson).map(new Function<ApiResponse<RewardResult>, RewardResult>() {
            @Override
            public RewardResult apply(ApiResponse<RewardResult> response) throws Exception {
                // If data is null, RxJava's map signals a NullPointerException to the subscriber
                // instead of emitting a value.
                return response.data;
            }
        });
    }
}
