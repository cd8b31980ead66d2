/*
 * Loads the global ad configuration for a media ID with one POST and keeps it in a single
 * process-wide instance, so later calls reuse it. fetchConfig does the work: the first caller
 * takes the class lock, installs a latch and runs the request, while callers arriving during the
 * load wait up to two seconds on that latch and then read whatever configuration was stored.
 * loadConfig wraps the same call in an Observable. The getters read the stored configuration and
 * fall back to an empty string or -1 before it has loaded.
 */
package com.tapsdk.tapad.adcache;

import com.tapsdk.tapad.HttpClientManager;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.internal.net.ApiResponse;
import com.tapsdk.tapad.internal.net.HttpClient;
import com.tapsdk.tapad.internal.net.exception.ApiException;
import com.tapsdk.tapad.internal.net.json.JsonTypeRef;
import com.tapsdk.tapad.model.entities.AdConfiguration;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class AdConfigLoader {

    /**
     * Shared between the loading thread, which counts it down, and waiting callers; a timed-out
     * wait replaces it with a fresh latch.
     */
    private volatile CountDownLatch loadLatch;
    /**
     * Written only by fetchConfig after a response with data; volatile so the getters on other
     * threads see the new value.
     */
    private volatile AdConfiguration configuration = null;

    /**
     * Longest time a caller waits for another thread's load before starting its own request.
     */
    private static final long timeoutMillis = 2000L;

    /**
     * The instance is created when InstanceHolder is first touched, and JVM class initialisation
     * makes that happen once.
     */
    static class InstanceHolder {
        public static AdConfigLoader INSTANCE = new AdConfigLoader();
    }

    public static AdConfigLoader getInstance() {
        return AdConfigLoader.InstanceHolder.INSTANCE;
    }

    private AdConfigLoader() {
        // nothing
    }

    public Observable<AdConfiguration> loadConfig(final TapAdConfig config) {
        return Observable.create(
                new ObservableOnSubscribe<AdConfiguration>() {
                    @Override
                    public void subscribe(ObservableEmitter<AdConfiguration> emitter) throws Exception {
                        // fetchConfig runs on every subscription but returns the stored value once
                        // it exists. An exception it throws reaches the subscriber through
                        // onError, and a null result also arrives as an error, since RxJava 2
                        // emitters reject null items.
                        emitter.onNext(fetchConfig(config));
                        emitter.onComplete();
                    }
                }
        );
    }

    public String getHorizontalDefaultImageUrl() {
        if (configuration != null) {
            return configuration.defaultImages.horizontalDefaultImageInfo.imageUrl;
        }
        return "";
    }

    public AdConfiguration fetchConfig(TapAdConfig config) throws IOException, JSONException, ApiException {
        CountDownLatch latch;
        // 防止并发同时发起多次请求
        synchronized (AdConfigLoader.class) {
            if (configuration != null) {
                return configuration;
            }

            if (loadLatch != null) {
                try {
                    // The wait happens while the class lock is held, so other callers queue on the
                    // monitor; if the wait times out, the code falls through and starts a second
                    // request with a new latch.
                    if (loadLatch.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
                        return configuration;
                    }
                } catch (Exception e) {
                    // An interrupted wait returns whatever is stored, which may be null.
                    return configuration;
                }
            }

            // 初始化锁数量
            latch = loadLatch = new CountDownLatch(1);
        }

        try {
            HttpClient httpClient = HttpClientManager.getInstance()
                    .getClient("TapAdSDK");

            HashMap<String, String> headers = new HashMap<>();
            HashMap<String, String> params = new HashMap<>();

            JSONObject body = new JSONObject();

            body.put("media_id", config.mMediaId);

            ApiResponse<AdConfiguration> configResponse = httpClient.post(
                    new JsonTypeRef<ApiResponse<AdConfiguration>>() { },
                    "/sdk-config/global_config",
                    headers,
                    params,
                    body
            );

            // A response without data leaves configuration unchanged, so the method may return
            // null.
            if (configResponse != null && configResponse.data != null) {
                configuration = configResponse.data;
            }
        } catch (Exception e) {
            // A failed load leaves no latch, so the next caller starts its own request at once.
            loadLatch = null;
            throw e;
        } finally {
            // 取消锁的数量
            latch.countDown();
        }

        return configuration;
    }

    public String getVerticalDefaultImageUrl() {
        if (configuration != null) {
            return configuration.defaultImages.verticalDefaultImageInfo.imageUrl;
        }
        return "";
    }

    public AdConfiguration getConfiguration() {
        return configuration;
    }

    public long getSplashTimeoutMillis() {
        if (configuration != null) {
            return configuration.splashTimeoutDurationInMillis;
        }
        return -1;
    }
}
