/*
 * Drives the library from end to end as a caller would, under Robolectric. It points the
 * application context and two named HTTP clients at a local AdServer. It then loads the ad config,
 * fetches feed ads and reads them back from the cache, verifies a reward, reports a user action,
 * caches a video, and binds the first ad to a view in a real Activity. Each step blocks on the
 * first emission of its Observable, so the steps run strictly in order and any error ends the run.
 * Later steps reuse the ads from the fetch.
 */
package com.tapsdk.tapad.example;

import android.app.Activity;
import android.widget.FrameLayout;

import adserver.AdServer;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.ContextHolder;
import com.tapsdk.tapad.HttpClientManager;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.UserAction;
import com.tapsdk.tapad.adcache.AdConfigLoader;
import com.tapsdk.tapad.adcache.AdInfoLoader;
import com.tapsdk.tapad.adcache.RewardVerifier;
import com.tapsdk.tapad.adcache.UserActionReporter;
import com.tapsdk.tapad.adcache.VideoCacheLoader;
import com.tapsdk.tapad.internal.AdType;
import com.tapsdk.tapad.internal.feed.FeedAdImpl;
import com.tapsdk.tapad.internal.feed.render.FeedAdRenderer;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A caller of the library, run under Robolectric as its host, against the ad-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    @Test
    public void run() throws Exception {
        AdServer server = new AdServer();
        // Path helpers such as CachePathUtils and DeviceIdManager read this static directly, so it
        // must be set before any of them runs.
        ContextHolder.appContext = RuntimeEnvironment.getApplication();
        // Both names must be registered before the first request, because getClient returns null
        // for a name that was never registered.
        HttpClientManager.getInstance().register("TapAdSDK", server.baseUrl());
        HttpClientManager.getInstance().register("AdMaterial", server.apkRecordBase());
        TapAdConfig config = new TapAdConfig();
        config.mMediaId = 100;
        config.mMediaKey = "0123456789abcdef0123456789abcdef-media-secret";
        config.mMediaVersion = "1";
        AdRequest request = new AdRequest();
        request.spaceId = 1001;
        request.userId = "user-7";

        // blockingFirst waits for the first emission and rethrows any error, so the run stops here
        // if the config cannot be loaded.
        AdConfigLoader.getInstance().loadConfig(config).blockingFirst();
        System.out.println("config: splash timeout " + AdConfigLoader.getInstance().getSplashTimeoutMillis()
                + " ms, default image " + AdConfigLoader.getInstance().getHorizontalDefaultImageUrl());

        AdInfoLoader loader = new AdInfoLoader(ContextHolder.appContext);
        List<AdInfo> ads = loader.fetchAds(request, config, AdType.NativeFeedAd).blockingFirst();
        System.out.println("fetched ads: " + ads.size() + ", stored track ids " + loader.getTrackIds(request, config, AdType.NativeFeedAd));
        // cached.get(0) below throws IndexOutOfBoundsException when nothing was stored by the
        // fetch above.
        List<AdInfo> cached = loader.loadCachedAds(request, config, AdType.NativeFeedAd).blockingFirst();
        System.out.println("cached ads still shown: " + cached.size() + ", first " + cached.get(0).trackId);

        // Uses the first fetched ad, so ads must not be empty; this holds for each later
        // ads.get(0) too.
        System.out.println("reward valid: " + new RewardVerifier().verifyReward(request, ads.get(0), config).blockingFirst().valid);

        UserAction action = new UserAction();
        action.actionType = 1;
        // Seconds since the epoch: the current time in milliseconds divided by 1000.
        action.actionTime = System.currentTimeMillis() / 1000;
        System.out.println("actions reported: " + new UserActionReporter().reportUserActions(new UserAction[]{action}, config).blockingFirst().actionCount);

        System.out.println("video cached at: " + new VideoCacheLoader().cacheVideo(ads.get(0)).blockingFirst().cachedVideoUri);

        // setup() moves the Activity through create, start and resume, so it can host the
        // container view.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FeedAdImpl feedAd = new FeedAdImpl(ads.get(0), new WeakReference<>(activity), null, new HashMap<>(), new FeedAdRenderer(), null);
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        feedAd.registerViewForInteraction(container, null, null, null, null, null);
        System.out.println("feed ad: " + feedAd.getTitle() + " by " + feedAd.getComplianceInfo().getDeveloperName()
                + ", view " + feedAd.getAdView().getClass().getSimpleName());
        // Called only after every blocking step above has returned.
        server.stop();
    }
}
