/*
 * Looks up APK details for an ID through the HTTP client registered under "AdMaterial" and unwraps
 * them from the API response envelope as an Observable.
 */
package com.tapsdk.tapad.adcache;

import com.tapsdk.tapad.HttpClientManager;
import com.tapsdk.tapad.internal.net.ApiResponse;
import com.tapsdk.tapad.internal.net.json.JsonTypeRef;
import com.tapsdk.tapad.model.entities.ApkInfoDetails;
import com.tapsdk.tapad.model.entities.ApkInfoResult;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

public class AdMaterialLoader {

    public AdMaterialLoader() {
        // nothing
    }

    /**
     * apkId is passed straight to getRx as the request target. The result is an empty record when
     * the response carries no data.
     */
    public Observable<ApkInfoDetails> getApkInfoDetails(String apkId) {
        return HttpClientManager.getInstance()
                .getClient("AdMaterial")
                .getRx(
                        new JsonTypeRef<ApiResponse<ApkInfoResult>>() { },
                        apkId
                )
                .map(
                        new Function<ApiResponse<ApkInfoResult>, ApkInfoDetails>() {
                            @Override
                            public ApkInfoDetails apply(ApiResponse<ApkInfoResult> apkInfoResponse) throws Exception {
                                if (apkInfoResponse.data != null) {
                                    return apkInfoResponse.data.apkInfoDetails;
                                }

                                // A new record is returned rather than null because an RxJava 2
                                // map function may not return null.
                                return new ApkInfoDetails();
                            }
                        }
                );
    }

}
