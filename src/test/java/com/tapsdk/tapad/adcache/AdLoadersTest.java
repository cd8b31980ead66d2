/*
 * Exercises the ad-cache loaders against the local server: configuration loading and its kept
 * result, ad requests with and without storing, the stored-then-checked path, apk records, reward
 * checks, user-action reports, video caching and the fields a feed request carries. Tests wait on
 * the loaders' observables with blockingFirst and read the JSON a call sent through
 * server.lastBody. Singletons are reset with clearFields or in a finally block, so state does not
 * leak between tests.
 */
package com.tapsdk.tapad.adcache;

import static org.junit.Assert.*;

import com.tapsdk.tapad.AdServerTestBase;
import com.tapsdk.tapad.CustomUser;
import com.tapsdk.tapad.HttpClientManager;
import com.tapsdk.tapad.TapAdCustomController;
import com.tapsdk.tapad.TapAdLocation;
import com.tapsdk.tapad.UserAction;
import com.tapsdk.tapad.internal.AdType;
import com.tapsdk.tapad.internal.cache.SimpleCache;
import com.tapsdk.tapad.internal.net.exception.ApiException;
import com.tapsdk.tapad.internal.security.crypto.CryptoUtils;
import com.tapsdk.tapad.internal.settings.SettingsStore;
import com.tapsdk.tapad.model.entities.AdConfiguration;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.ApkInfoDetails;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class AdLoadersTest extends AdServerTestBase {

    /**
     * Keeps the list order, so comparisons with Arrays.asList also check the order the server
     * gave.
     */
    private static List<String> trackIds(List<AdInfo> ads) {
        String[] ids = new String[ads.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ads.get(i).trackId;
        }
        return Arrays.asList(ids);
    }

    @Test
    public void loadConfigReadsServerConfigurationAndKeepsIt() throws Exception {
        // AdConfigLoader is a process-wide singleton; clearing its kept configuration and latch
        // makes this test load over the network as on a fresh start.
        clearFields(AdConfigLoader.getInstance(), "configuration", "loadLatch");
        AdConfiguration configuration = AdConfigLoader.getInstance().loadConfig(config).blockingFirst();

        assertEquals(3000, AdConfigLoader.getInstance().getSplashTimeoutMillis());
        assertEquals(server.baseUrl() + "/files/default_horizontal.png", AdConfigLoader.getInstance().getHorizontalDefaultImageUrl());
        assertEquals(server.baseUrl() + "/files/default_vertical.png", AdConfigLoader.getInstance().getVerticalDefaultImageUrl());
        // The request body carries the media id 100 set in the base class.
        assertEquals(100, new JSONObject(server.lastBody("/sdk-config/global_config")).getLong("media_id"));
        // With the server stopped, getting the same instance back shows fetchConfig answers from
        // the kept configuration without a request.
        server.stop();
        assertSame(configuration, AdConfigLoader.getInstance().fetchConfig(config));
    }

    @Test
    public void aFailedConfigLoadLetsTheNextCallLoadAtOnce() throws Exception {
        clearFields(AdConfigLoader.getInstance(), "configuration", "loadLatch");
        // A base pointing at a missing path makes the config request answer 404, which fetchConfig
        // throws as ApiException.
        HttpClientManager.getInstance().register("TapAdSDK", server.baseUrl() + "/gone");
        try {
            AdConfigLoader.getInstance().fetchConfig(config);
            fail("a 404 gave a configuration");
        } catch (ApiException expected) {
        }
        HttpClientManager.getInstance().register("TapAdSDK", server.baseUrl());

        // The next call must finish within a second, so the failed load leaves nothing that makes
        // later calls wait.
        long start = System.currentTimeMillis();
        assertNotNull(AdConfigLoader.getInstance().fetchConfig(config));
        assertTrue(System.currentTimeMillis() - start < 1000);
    }

    @Test
    public void requestAdsReturnsTheSpaceAdsAndStoresNothing() {
        AdInfoLoader loader = new AdInfoLoader(app);

        // requestAds asks the server each time; space 1001 answers with two feed ads in this
        // order.
        List<AdInfo> ads = loader.requestAds(request(1001, null), config, AdType.NativeFeedAd).blockingFirst();

        assertEquals(Arrays.asList("track-feed-1", "track-feed-2"), trackIds(ads));
        assertEquals("Sample Game", ads.get(0).materialInfo.title);
        // Nothing is stored: no track ids are kept and lastRequestTime stays at -1.
        assertTrue(loader.getTrackIds(request(1001, null), config, AdType.NativeFeedAd).isEmpty());
        assertEquals(-1L, loader.lastRequestTime);
        // An unknown space, 4040, gives an empty list rather than an error.
        assertTrue(loader.requestAds(request(4040, null), config, AdType.Banner).blockingFirst().isEmpty());
    }

    @Test
    public void fetchAdsStoresTheAnswerEncryptedAndTheTrackIds() throws Exception {
        AdInfoLoader loader = new AdInfoLoader(app);

        // fetchAds, unlike requestAds, stores the answer and its track ids.
        List<AdInfo> ads = loader.fetchAds(request(1001, null), config, AdType.NativeFeedAd).blockingFirst();

        assertEquals(2, ads.size());
        String stored = new SimpleCache(app).get("1001001splashmaterial");
        // The raw stored text lacks the plain track id, while decrypting with the media key from
        // index 32 on recovers it and another key throws.
        assertFalse(stored.contains("track-feed-1"));
        assertTrue(CryptoUtils.decrypt(stored, config.mMediaKey.substring(32)).contains("track-feed-1"));
        try {
            CryptoUtils.decrypt(stored, "another key");
            fail("decrypted with another key");
        } catch (Exception expected) {
        }
        // Track ids are compared as sets, since their stored order is not part of the contract
        // checked here.
        assertEquals(new HashSet<>(trackIds(ads)), new HashSet<>(loader.getTrackIds(request(1001, null), config, AdType.NativeFeedAd)));
        // Removing one id leaves only the other under the same space, type and config.
        loader.removeTrackId("track-feed-1", request(1001, null), config, AdType.NativeFeedAd);
        assertEquals(Arrays.asList("track-feed-2"), loader.getTrackIds(request(1001, null), config, AdType.NativeFeedAd));
    }

    @Test
    public void fetchAdsWithAnEmptyAnswerGivesNoAdsAndStoresNothing() {
        // With the base at the server's /click path, the ad request gets an answer that yields no
        // ads.
        com.tapsdk.tapad.HttpClientManager.getInstance().register("TapAdSDK", server.baseUrl() + "/click");
        AdInfoLoader loader = new AdInfoLoader(app);

        assertTrue(loader.fetchAds(request(1001, null), config, AdType.Banner).blockingFirst().isEmpty());

        assertTrue(loader.getTrackIds(request(1001, null), config, AdType.Banner).isEmpty());
        // SimpleCache gives "" for a key with nothing stored.
        assertEquals("", new SimpleCache(app).get("1001001bannermaterial"));
        // lastRequestTime is set all the same, so an empty answer still counts as a request.
        assertNotEquals(-1L, loader.lastRequestTime);
    }

    @Test
    public void preloadAdsRefreshesTheStoreUnlessThrottled() {
        AdInfoLoader loader = new AdInfoLoader(app);

        // A first preload stores the single rewarded ad and reports true.
        assertTrue(loader.preloadAds(request(2002, null), config, AdType.RewardedAd).blockingFirst());
        assertEquals(Arrays.asList("track-reward-1"), loader.getTrackIds(request(2002, null), config, AdType.RewardedAd));

        // A fetch just before makes the next preload return false, here with no error even though
        // the server is stopped.
        loader.fetchAds(request(2002, null), config, AdType.RewardedAd).blockingFirst();
        server.stop();
        assertFalse(loader.preloadAds(request(2002, null), config, AdType.RewardedAd).blockingFirst());
    }

    @Test
    public void loadCachedAdsServesStoredAdsTheServerStillExposes() throws Exception {
        AdInfoLoader loader = new AdInfoLoader(app);
        loader.fetchAds(request(1001, null), config, AdType.NativeFeedAd).blockingFirst();
        // Withdrawing one ad drops it from the server's exposure answer while the store still
        // holds both.
        server.withdraw("track-feed-2");

        List<AdInfo> ads = loader.loadCachedAds(request(1001, null), config, AdType.NativeFeedAd).blockingFirst();

        // Only the still-exposed ad comes back, and the exposure check sent both stored ids.
        assertEquals(Arrays.asList("track-feed-1"), trackIds(ads));
        assertEquals(2, new JSONObject(server.lastBody("/ad-config/pre_load")).getJSONArray("track_id").length());
    }

    @Test
    public void loadCachedAdsFetchesWhenTheStoreIsExpiredOrEmpty() {
        AdInfoLoader loader = new AdInfoLoader(app);
        // A negative lifetime stores ads that are already expired; it is restored so the refetched
        // ads are fresh.
        server.expiresInSeconds = -10;
        loader.fetchAds(request(1001, null), config, AdType.Banner).blockingFirst();
        server.expiresInSeconds = 3600;

        List<AdInfo> ads = loader.loadCachedAds(request(1001, null), config, AdType.Banner).blockingFirst();

        assertEquals(2, ads.size());
        // No pre_load body means the expired ads were replaced without an exposure check.
        assertNull(server.lastBody("/ad-config/pre_load"));
        // expireTime is in seconds, hence the millisecond clock divided by 1000.
        assertTrue(ads.get(0).expireTime > System.currentTimeMillis() / 1000);

        // Space 2002 has nothing stored, so it is fetched directly and again no exposure check is
        // sent.
        List<AdInfo> fresh = loader.loadCachedAds(request(2002, null), config, AdType.RewardedAd).blockingFirst();
        assertEquals(Arrays.asList("track-reward-1"), trackIds(fresh));
        assertNull(server.lastBody("/ad-config/pre_load"));
    }

    @Test
    public void loadCachedAdsFetchesWhenTheServerExposesNone() {
        AdInfoLoader loader = new AdInfoLoader(app);
        loader.fetchAds(request(2002, null), config, AdType.RewardedAd).blockingFirst();
        // Once the only stored id is withdrawn, the exposure check runs and the loader fetches
        // anew; the server still serves that ad, so the same id returns.
        server.withdraw("track-reward-1");

        List<AdInfo> ads = loader.loadCachedAds(request(2002, null), config, AdType.RewardedAd).blockingFirst();

        assertEquals(Arrays.asList("track-reward-1"), trackIds(ads));
        assertNotNull(server.lastBody("/ad-config/pre_load"));
    }

    @Test
    public void getApkInfoDetailsReturnsTheRecordOfThatApk() {
        AdMaterialLoader loader = new AdMaterialLoader();

        // Apk record 9001 resolves to the sample game package with a size of 98304.
        ApkInfoDetails details = loader.getApkInfoDetails("9001").blockingFirst();

        assertEquals("com.example.samplegame", details.packageName);
        assertEquals(98304, details.apkSize);
        // Record 9002 comes back with a null package name, not an error.
        assertNull(loader.getApkInfoDetails("9002").blockingFirst().packageName);
        try {
            loader.getApkInfoDetails("404").blockingFirst();
            fail("unknown apk answered");
        } catch (RuntimeException e) {
            // blockingFirst throws a RuntimeException whose cause is the ApiException carrying the
            // HTTP status.
            assertEquals(404, ((ApiException) e.getCause()).status);
        }
    }

    @Test
    public void verifyRewardGivesTheServerVerdict() throws Exception {
        // The ad is requested live so verifyReward gets a real track id.
        AdInfo ad = new AdInfoLoader(app).requestAds(request(2002, null), config, AdType.RewardedAd).blockingFirst().get(0);
        RewardVerifier verifier = new RewardVerifier();
        com.tapsdk.tapad.AdRequest rewardRequest = request(2002, "user-7");
        // extra1 is sent as the body's extra field.
        rewardRequest.extra1 = "coins";

        assertTrue(verifier.verifyReward(rewardRequest, ad, config).blockingFirst().valid);
        assertEquals("coins", new JSONObject(server.lastBody("/ad-config/reward_verify")).getString("extra"));
        // An empty user id gets an invalid verdict.
        assertFalse(verifier.verifyReward(request(2002, ""), ad, config).blockingFirst().valid);
    }

    @Test
    public void reportUserActionsSendsEachAction() throws Exception {
        UserAction win = new UserAction();
        win.actionType = 3;
        win.winStatus = 1;
        UserAction pay = new UserAction();
        pay.actionType = 2;
        pay.amount = 600;

        // The null middle slot is skipped: two actions are counted and the payment lands at index
        // 1 of user_action.
        int count = new UserActionReporter().reportUserActions(new UserAction[]{win, null, pay}, config).blockingFirst().actionCount;

        assertEquals(2, count);
        JSONObject body = new JSONObject(server.lastBody("/user_activities/report"));
        assertEquals(600, body.getJSONArray("user_action").getJSONObject(1).getLong("amount"));
        // The body names this app's package under media.app.
        assertEquals(app.getPackageName(), body.getJSONObject("media").getJSONObject("app").getString("package_name"));
    }

    @Test
    public void cacheVideoKeepsTheServedVideoAndReadsItBack() throws Exception {
        AdInfo ad = new AdInfoLoader(app).requestAds(request(2002, null), config, AdType.RewardedAd).blockingFirst().get(0);

        // cacheVideo writes the ad's video under the app cache directory and puts that path in
        // cachedVideoUri; the served file is 49152 bytes.
        String path = new VideoCacheLoader().cacheVideo(ad).blockingFirst().cachedVideoUri;

        assertEquals(49152, new java.io.File(path).length());
        assertTrue(path.startsWith(app.getCacheDir().getPath()));
        // With the server stopped and cachedVideoUri cleared, the same path comes back, so the
        // file already on disk is reused.
        server.stop();
        ad.cachedVideoUri = null;
        assertEquals(path, new VideoCacheLoader().cacheVideo(ad).blockingFirst().cachedVideoUri);
        // A URL whose file was not kept before gives "" with the server stopped, not an error.
        ad.materialInfo.videoInfo.videoUrl = server.baseUrl() + "/files/trailer.webm?v=mp4";
        assertEquals("", new VideoCacheLoader().cacheVideo(ad).blockingFirst().cachedVideoUri);
    }

    @Test
    public void feedRequestBodyCarriesWhatTheCallerSet() throws Exception {
        // feed_size 3 becomes the offsets [1,2,3] of the first ad space in the body.
        SettingsStore.getInstance().put("feed_size", 3);
        TapOpenIdProvider.getInstance().setTapOpenId("open-id-1");
        LocationProvider.getInstance().setLocation(new TapAdLocation(31.2, 121.5, 20));
        config.gameChannel = "store-a";
        // The controller denies phone state, so no imei is sent, and its user yields real_age 25
        // as the only key of the body's user object.
        config.mCustomController = new TapAdCustomController() {
            @Override
            public boolean isCanUsePhoneState() {
                return false;
            }

            @Override
            public CustomUser provideCustomUser() {
                CustomUser user = new CustomUser();
                user.realAge = 25;
                return user;
            }
        };
        // A location the device gave earlier in this process comes before the one set here.
        double latitude = LocationProvider.getInstance().getLocation().first.latitude;
        // The finally block restores the shared singletons even if the request fails, so later
        // tests do not inherit these values.
        try {
            new AdInfoLoader(app).requestAds(request(1001, null), config, AdType.NativeFeedAd).blockingFirst();
        } finally {
            SettingsStore.getInstance().put("feed_size", -1);
            TapOpenIdProvider.getInstance().setTapOpenId("");
            LocationProvider.getInstance().setLocation(null);
        }

        JSONObject body = new JSONObject(server.lastBody("/tap_iem_ad/api_v4"));
        assertEquals("[1,2,3]", body.getJSONArray("ad_space").getJSONObject(0).getJSONArray("offsets").toString());
        assertEquals("store-a", body.getJSONObject("media").getJSONObject("app").getString("channel"));
        assertEquals("{\"real_age\":25}", body.getJSONObject("user").toString());
        assertEquals("open-id-1", body.getJSONObject("device").getString("tap_open_id"));
        assertFalse(body.getJSONObject("device").has("imei"));
        // The geo latitude must equal what LocationProvider held just before the request.
        assertEquals(latitude, body.getJSONObject("geo").getDouble("lat"), 0);
    }
}
