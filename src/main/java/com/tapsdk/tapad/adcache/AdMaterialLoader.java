package com.tapsdk.tapad.adcache;

import com.tapsdk.tapad.HttpClientManager;
import com.tapsdk.tapad.internal.net.ApiResponse;
import com.tapsdk.tapad.internal.net.json.JsonTypeRef;
import com.tapsdk.tapad.model.entities.ApkInfoDetails;
import com.tapsdk.tapad.model.entities.ApkInfoResult;

import d.a.r0.o;
import d.a.x;

/**
 * Loads apk detail records through the "AdMaterial" client.
 */
public class AdMaterialLoader {

    public AdMaterialLoader() {
        // nothing
    }

    /**
     * apkId is passed straight to getRx as the request target. The result is an empty record when
     * the response carries no data.
     */
    public x<ApkInfoDetails> getApkInfoDetails(String apkId) {
        return HttpClientManager.getInstance()
                .getClient("AdMaterial")
                .getRx(
                        new JsonTypeRef<ApiResponse<ApkInfoResult>>() { },
                        apkId
                )
                .f3(
                        new o<ApiResponse<ApkInfoResult>, ApkInfoDetails>() {
                            @Override
                            public ApkInfoDetails a(ApiResponse<ApkInfoResult> apkInfoResponse) throws Exception {
                                if (apkInfoResponse.data != null) {
                                    return apkInfoResponse.data.apkInfoDetails;
                                }

                                return new ApkInfoDetails();
                            }
                        }
                );
    }

}
