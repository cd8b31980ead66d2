/*
 * Builds ad requests from device, app, user and location data, posts them to the ad endpoint, and
 * caches the answers per media, space and ad type in a key-value store. Each successful raw fetch
 * stores the whole response encrypted under a material key and its track IDs under a map key.
 * loadCachedAds later decrypts that response, drops it if any ad has expired, keeps only ads whose
 * track IDs the exposure check reports with status 1, and falls back to a network fetch when
 * nothing is left. preloadAds and fetchAds share lastRequestTime so a preload is skipped within
 * three seconds of the last recorded time, while requestAds bypasses the cache entirely.
 */
package com.tapsdk.tapad.adcache;

import android.content.Context;
import android.util.Pair;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.ContextHolder;
import com.tapsdk.tapad.CustomUser;
import com.tapsdk.tapad.HttpClientManager;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdLocation;
import com.tapsdk.tapad.internal.AdType;
import com.tapsdk.tapad.internal.cache.KeyValueCache;
import com.tapsdk.tapad.internal.cache.SimpleCache;
import com.tapsdk.tapad.internal.net.ApiResponse;
import com.tapsdk.tapad.internal.net.HttpClient;
import com.tapsdk.tapad.internal.net.json.JsonParser;
import com.tapsdk.tapad.internal.net.json.JsonTypeRef;
import com.tapsdk.tapad.internal.security.crypto.CryptoUtils;
import com.tapsdk.tapad.internal.settings.SettingsStore;
import com.tapsdk.tapad.internal.utils.DeviceIdManager;
import com.tapsdk.tapad.internal.utils.DeviceUtils;
import com.tapsdk.tapad.internal.utils.NetworkUtils;
import com.tapsdk.tapad.model.entities.AdExpoInfo;
import com.tapsdk.tapad.model.entities.AdExpoResult;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.AdInfoResult;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdInfoLoader {

    /**
     * Throttle window in milliseconds, used only by preloadAds.
     */
    public final static long timeoutMillis = 3000L;

    /**
     * Asks the server for the exposure status of cached track IDs in filterExposedAds.
     */
    private final AdPreLoadRequester expoChecker = new AdPreLoadRequester();
    /**
     * Holds the encrypted raw response and the bracketed track ID list, each under the key built
     * by buildMaterialKey or buildMapKey.
     */
    private final KeyValueCache storage;
    /**
     * Shared fallback list returned by fetchAds and used as the starting result in loadCachedAds;
     * callers receive this same instance, not a copy.
     */
    private final List<AdInfo> cachedAds = new ArrayList<>();

    /**
     * Epoch milliseconds of the last fetchAds response or throttled preload; -1 until either
     * happens.
     */
    public volatile long lastRequestTime = -1L;

    public AdInfoLoader(Context context) {
        this.storage = new SimpleCache(context);
    }

    /**
     * The body is assembled on each subscription, so device and location values are read at
     * subscribe time.
     */
    private Observable<JSONObject> buildRequestBody(final TapAdConfig config, final AdRequest request, final AdType adType) {
        return Observable.create(
                new ObservableOnSubscribe<JSONObject>() {
                    @Override
                    public void subscribe(ObservableEmitter<JSONObject> emitter) throws Exception {
                        JSONObject jsonObject = new JSONObject();

                        // Only JSONException is caught here; any other exception thrown while
                        // building leaves subscribe, and Observable.create routes it to onError.
                        try {
                            jsonObject.put("api_version", config.mMediaVersion);

                            JSONObject media = new JSONObject();
                            media.put("media_id", config.mMediaId);
                            // request_id and req_uuid each get a separate random UUID on every
                            // build.
                            jsonObject.put("request_id", UUID.randomUUID());

                            JSONObject app = new JSONObject();
                            app.put("package_name", DeviceUtils.getPackageName(ContextHolder.appContext));
                            app.put("app_version", DeviceUtils.getAppVersionName(ContextHolder.appContext));

                            if (config.gameChannel != null && config.gameChannel.length() > 0) {
                                app.put("channel", config.gameChannel);
                            }

                            media.put("app", app);

                            JSONObject adnSdk = new JSONObject();
                            adnSdk.put("sdk_version_code", 31603013);
                            adnSdk.put("sdk_version_name", "3.16.3.13_mediationh2");

                            // A stored value of -1, which is also the default when unset, is sent
                            // as type 1.
                            int adnSdkType = SettingsStore.getInstance().get("sdk_type", Integer.class, -1);
                            adnSdkType = adnSdkType == -1 ? 1: adnSdkType;

                            adnSdk.put("sdk_type", adnSdkType);

                            media.put("adn_sdk", adnSdk);

                            jsonObject.put("media", media);

                            JSONObject network = new JSONObject();

                            int connectType = 0;
                            // connect_type stays 0 when the network type string is not an integer.
                            try {
                                connectType = Integer.parseInt(NetworkUtils.getNetworkType(ContextHolder.appContext));
                            } catch (Exception e) {
                                //Do nothing
                            }

                            network.put("connect_type", connectType);
                            network.put("carrier", DeviceUtils.getCarrier(ContextHolder.appContext));
                            jsonObject.put("network", network);

                            JSONObject device = new JSONObject();
                            device.put("os_type", 1);
                            device.put("os_version", DeviceUtils.getOsVersion());
                            device.put("model", DeviceUtils.getModel());
                            device.put("brand", DeviceUtils.getBrand());

                            int[] screenSizes = DeviceUtils.getScreenSize(ContextHolder.appContext);

                            // Index 0 of the screen size array is sent as width and index 1 as
                            // height.
                            device.put("screen_width", screenSizes[0]);
                            device.put("screen_height", screenSizes[1]);

                            // The IMEI is read from the device only when the controller allows
                            // phone-state use. Otherwise a non-empty IMEI supplied by the
                            // controller is sent, and a null or empty one leaves the key out.
                            if (config.mCustomController.isCanUsePhoneState()) {
                                String imei = DeviceUtils.getImei(ContextHolder.appContext);
                                device.put("imei", imei);
                            } else {
                                String imei = config.mCustomController.getDevImei();
                                if (imei != null && imei.length() > 0) {
                                    device.put("imei", imei);
                                }
                            }

                            device.put("android_id", DeviceUtils.getAndroidId(ContextHolder.appContext, config));
                            device.put("oaid", OaidProvider.getInstance().getOaid());
                            device.put("device_id", DeviceIdManager.INSTANCE.getDeviceId());
                            device.put("taptap_id", "");
                            device.put("language", DeviceUtils.getLanguage());
                            device.put("device_type", DeviceUtils.isTablet(ContextHolder.appContext) ? 2 : 1);
                            device.put("country", DeviceUtils.getCountry());
                            device.put("device_name", DeviceUtils.getDeviceName());
                            device.put("physical_memory_byte", DeviceUtils.getPhysicalMemoryBytes());
                            device.put("harddisk_size_byte", DeviceUtils.getDiskSizeBytes());
                            device.put("system_update_time", 0);
                            device.put("system_boot_time", 0);

                            // Optional IDs are added only when non-empty, so the server sees
                            // absent keys rather than empty strings.
                            String tapOpenId = TapOpenIdProvider.getInstance().getTapOpenId();
                            if (tapOpenId != null && tapOpenId.length() > 0) {
                                device.put("tap_open_id", tapOpenId);
                            }

                            String tapClientId = config.mTapClientId;
                            if (tapClientId != null && tapClientId.length() > 0) {
                                device.put("tap_client_id", tapClientId);
                            }

                            // Arrays.toString sends the packages as one string such as "[a, b]",
                            // not as a JSON array; nothing is sent when the array is empty.
                            String[] installedPackages = InstalledPackageCache.getInstance().getPackageArray();
                            if (installedPackages.length > 0) {
                                device.put("installed_package", Arrays.toString(installedPackages));
                            }
                            jsonObject.put("device", device);

                            
                            CustomUser user = config.mCustomController.provideCustomUser();
                            if (user != null) {
                                JSONObject userObj = new JSONObject();
                                // Each user field uses -1 for unknown and is left out then; an
                                // empty user object is still sent when every field is -1.
                                if (user.realAge != -1) {
                                    userObj.put("real_age", user.realAge);
                                }
                                if (user.realSex != -1) {
                                    userObj.put("real_sex", user.realSex);

                                }
                                if (user.avatarSex != -1) {
                                    userObj.put("avatar_sex", user.avatarSex);
                                }
                                if (user.avatarLevel != -1) {
                                    userObj.put("avatar_level", user.avatarLevel);
                                }
                                if (user.newUserStatus != -1) {
                                    userObj.put("is_new_user", user.newUserStatus);
                                }

                                if (user.payedUserStatus != -1) {
                                    userObj.put("is_payed_user", user.payedUserStatus);
                                }

                                if (user.beginMissionFinished != -1) {
                                    userObj.put("is_begin_mission_finished", user.beginMissionFinished);
                                }

                                if (user.avatarPayedToolCnt != -1) {
                                    userObj.put("avatar_payed_tool_cnt", user.avatarPayedToolCnt);
                                }
                                jsonObject.put("user", userObj);
                            }

                            JSONObject adSpace = new JSONObject();
                            adSpace.put("space_id", request.spaceId);

                            JSONArray offsets = new JSONArray();

                            // Only native feed ads get offsets: a feed_size of 3 yields [1, 2, 3],
                            // while other types or an unset size send an empty array.
                            if (adType.equals(AdType.NativeFeedAd)) {
                                int feedSize = SettingsStore.getInstance().get("feed_size", Integer.class, -1);
                                if (feedSize != -1) {
                                    for (int i = 1; i <= feedSize; i++) {
                                        offsets.put(i);
                                    }
                                }
                            }
                            adSpace.put("offsets", offsets);

                            JSONArray adSpaceArray = new JSONArray();
                            adSpaceArray.put(adSpace);

                            jsonObject.put("ad_space", adSpaceArray);

                            JSONObject geo = new JSONObject();
                            // geo is added only when a location is present; the pair's second
                            // value is sent as the coordinate time.
                            Pair<TapAdLocation, Long> locationLongPair = LocationProvider.getInstance().getLocation();
                            if (locationLongPair != null && locationLongPair.first != null) {
                                geo.put("lat", locationLongPair.first.latitude);
                                geo.put("lng", locationLongPair.first.longitude);
                                geo.put("location_accuracy", locationLongPair.first.accuracy);
                                geo.put("coord_time", locationLongPair.second);
                                jsonObject.put("geo", geo);
                            }

                            jsonObject.put("support_https", 0x00);
                            jsonObject.put("ad_model", 0x00);
                            jsonObject.put("req_uuid", UUID.randomUUID().toString());

                            // An exception thrown downstream from onNext or onComplete is rerouted
                            // to onError, and a failure inside onError itself is dropped.
                            try {
                                emitter.onNext(jsonObject);
                                emitter.onComplete();
                            } catch (Throwable throwable) {
                                try {
                                    emitter.onError(throwable);
                                } catch (Throwable ignored) {
                                    // ignore the error
                                }
                            }
                        } catch (JSONException jsonException) {
                            // The JSON error is passed on only while the emitter is not disposed.
                            try {
                                if (!emitter.isDisposed()) {
                                    emitter.onError(jsonException);
                                }
                            } catch (Throwable throwable) {
                                // ignore the error
                            }
                        }
                    }
                }
        );
    }

    /**
     * Key for the stored track ID list: the digits of mediaId and spaceId joined with no
     * separator, then a type suffix, then "map". For example, mediaId 12, spaceId 34 and Banner
     * give "1234bannermap". Every type other than Banner and RewardedAd, native feed included,
     * shares the "splash" suffix.
     */
    private String buildMapKey(long mediaId, int spaceId, AdType adType) {
        String mediaKey = "" + mediaId + spaceId;
        switch (adType) {
            case Banner:
                mediaKey += "banner";
                break;
            case RewardedAd:
                mediaKey += "reward";
                break;
            default:
                mediaKey += "splash";
        }

        mediaKey += "map";

        return mediaKey;
    }

    /**
     * Returns the subset of cached ads that the exposure check allows, or throws "no ad". Expiry
     * is checked first: one expired ad clears both caches and rejects the whole batch before any
     * request is made. Then only ads whose track ID came back with expoStatus 1 are kept; for IDs
     * a, b, c with results a=1 and b=0, the result is [a]. An empty status set clears both caches,
     * while a non-empty set that matches none of the ads throws without clearing.
     */
    private List<AdInfo> filterExposedAds(
            List<AdInfo> ads,
            AdRequest request,
            TapAdConfig config,
            AdType adType
    ) throws Exception {
        List<String> trackIds = new ArrayList<>();

        for (int i = 0; i < ads.size(); i++) {
            AdInfo ad = ads.get(i);
            // Seconds, to match expireTime; an ad expiring exactly now still passes, because the
            // test requires a difference strictly greater than zero.
            long currentTime = System.currentTimeMillis() / 1000;

            if (currentTime - ad.expireTime > 0) {
                clearMaterialCache(request, config, adType);
                clearMapCache(request, config, adType);
                throw new RuntimeException("no ad");
            }

            trackIds.add(ad.trackId);
        }

        // All track IDs go out in one request, and only after the expiry loop has passed every ad.
        AdExpoResult adExpoResult = this.expoChecker.fetchPreLoadConfig(config, trackIds);

        Set<String> exposedTrackIds = new HashSet<>();

        if (adExpoResult != null && adExpoResult.expoInfoList.size() > 0) {
            for (int i = 0; i < adExpoResult.expoInfoList.size(); i++) {
                AdExpoInfo item = adExpoResult.expoInfoList.get(i);
                if (item.expoStatus == 1) {
                    exposedTrackIds.add(item.trackId);
                }
            }
        }

        if (exposedTrackIds.size() == 0) {
            clearMaterialCache(request, config, adType);
            clearMapCache(request, config, adType);
            throw new RuntimeException("no ad");
        }

        List<AdInfo> newAds = new ArrayList<>();

        for (int i = 0; i < ads.size(); i++) {
            AdInfo item = ads.get(i);

            if (exposedTrackIds.contains(item.trackId)) {
                newAds.add(item);
            }
        }

        if (newAds.size() == 0) {
            throw new RuntimeException("no ad");
        }

        return newAds;
    }

    private void clearMapCache(AdRequest request, TapAdConfig config, AdType adType) {
        String mapKey = buildMapKey(config.mMediaId, request.spaceId, adType);

        this.storage.remove(mapKey);
    }

    /**
     * Same layout as buildMapKey with the suffix "material"; mediaId 12, spaceId 34 and RewardedAd
     * give "1234rewardmaterial", the key of the encrypted raw response.
     */
    private String buildMaterialKey(long mediaId, int spaceId, AdType adType) {
        String mediaKey = "" + mediaId + spaceId;
        switch (adType) {
            case Banner:
                mediaKey += "banner";
                break;
            case RewardedAd:
                mediaKey += "reward";
                break;
            default:
                mediaKey += "splash";
        }

        mediaKey += "material";

        return mediaKey;
    }

    private void clearMaterialCache(AdRequest request, TapAdConfig config, AdType adType) {
        String mediaKey = buildMaterialKey(config.mMediaId, request.spaceId, adType);

        storage.remove(mediaKey);
    }

    /**
     * Stores the list in Arrays.toString form, so ["x", "y"] becomes "[x, y]", which loadTrackIds
     * parses back.
     */
    private void storeTrackIds(List<String> trackIds, AdRequest request, TapAdConfig config, AdType adType) {
        String trackIdsKey = buildMapKey(config.mMediaId, request.spaceId, adType);

        // 清除前缓存
        clearMapCache(request, config, adType);

        String[] newTrackIds = new String[trackIds.size()];
        trackIds.toArray(newTrackIds);

        storage.put(trackIdsKey, Arrays.toString(newTrackIds));
    }

    /**
     * Parses the stored "[x, y]" form: a length above 2 means something beyond "[]", so the
     * brackets are stripped and the rest is split on ", ". Duplicates are dropped through a
     * HashSet, so "[x, y, x]" yields x and y in no fixed order, and an empty list yields an empty
     * array.
     */
    private String[] loadTrackIds(AdRequest request, TapAdConfig config, AdType adType) {
        String trackIdsKey = buildMapKey(config.mMediaId, request.spaceId, adType);

        // 尝试读取缓存的 ID 列表
        String trackIdsCached = storage.get(trackIdsKey);

        if (trackIdsCached.length() > 2) {
            String[] array = trackIdsCached.substring(1, trackIdsCached.length() - 1).split(", ");
            Set<String> set = new HashSet<>(Arrays.asList(array));
            array = new String[set.size()];
            new ArrayList<>(set).toArray(array);

            return array;
        }

        return new String[]{};
    }

    /**
     * Returns the response body as a raw string. postRaw runs inside flatMap once the body is
     * emitted, and any exception it throws becomes onError.
     */
    private Observable<String> requestAdInfos(final AdRequest request, final TapAdConfig config, final AdType adType) {
        return buildRequestBody(config, request, adType)
                .flatMap(new Function<JSONObject, ObservableSource<String>>() {
                    @Override
                    public ObservableSource<String> apply(JSONObject jsonObject) throws Exception {
                        return Observable.just(HttpClientManager.getInstance()
                                .getClient("TapAdSDK")
                                .postRaw("/tap_iem_ad/api_v4", new HashMap<String, String>(), new HashMap<String, String>(), jsonObject));
                    }
                });
    }

    /**
     * Rewrites the stored list without trackId. Nothing is written when the stored list is empty,
     * and an ID that is not present just rewrites the same set.
     */
    public void removeTrackId(String trackId, AdRequest request, TapAdConfig config, AdType adType) {
        String[] array = loadTrackIds(request, config, adType);

        if (array.length > 0) {
            Set<String> set = new HashSet<>(Arrays.asList(array));
            set.remove(trackId);

            List<String> newTrackIds = new ArrayList<>(set);
            storeTrackIds(newTrackIds, request, config, adType);
        }
    }

    /**
     * Returns a new, mutable list, so callers may change it without touching the store.
     */
    public List<String> getTrackIds(AdRequest request, TapAdConfig config, AdType adType) {
        String[] cachedTrackIds = loadTrackIds(request, config, adType);

        return new ArrayList<>(Arrays.asList(cachedTrackIds));
    }

    public Observable<Boolean> preloadAds(final AdRequest request, final TapAdConfig config, final AdType adType) {
        // Worked case: lastRequestTime 10000 and now 12500 differ by 2500, which is within 3000,
        // so no request is made, false is emitted and the window restarts at 12500. A preload that
        // does make a request leaves lastRequestTime unchanged.
        long currentTime = System.currentTimeMillis();

        if (this.lastRequestTime != -1L && (currentTime - this.lastRequestTime) <= AdInfoLoader.timeoutMillis) {
            this.lastRequestTime = currentTime;
            return Observable.just(false);
        }

        return requestAdInfos(request, config, adType)
                .map(new Function<String, Boolean>() {
                    @Override
                    public Boolean apply(String data) throws Exception {
                        if (data.length() > 0) {
                            // The response is stored encrypted with the media key from index 32
                            // on, and loadCachedAds decrypts it with the same part of the key;
                            // mMediaKey needs at least 32 characters or substring throws.
                            storage.put(buildMaterialKey(config.mMediaId, request.spaceId, adType), CryptoUtils.encrypt(data, config.mMediaKey.substring(32)));

                            ApiResponse<AdInfoResult> adInfoResponse = JsonParser.parse(data, new JsonTypeRef<ApiResponse<AdInfoResult>>() {
                            });

                            if (adInfoResponse.data != null) {
                                List<AdInfo> newAds = adInfoResponse.data.adInfoList;

                                List<String> trackIds = new ArrayList<>();
                                for (AdInfo ad : newAds) {
                                    trackIds.add(ad.trackId);
                                }

                                // Track IDs are replaced only when data is present; true is
                                // emitted even for an empty body.
                                storeTrackIds(trackIds, request, config, adType);
                            }
                        }

                        return true;
                    }
                });
    }

    public Observable<List<AdInfo>> fetchAds(final AdRequest request, final TapAdConfig config, final AdType adType) {
        return requestAdInfos(request, config, adType)
                .map(new Function<String, List<AdInfo>>() {
                    @Override
                    public List<AdInfo> apply(String data) throws Exception {
                        // Recorded before parsing, so a preloadAds call within three seconds is
                        // skipped even if this response turns out empty.
                        lastRequestTime = System.currentTimeMillis();

                        if (data.length() > 0) {
                            storage.put(buildMaterialKey(config.mMediaId, request.spaceId, adType), CryptoUtils.encrypt(data, config.mMediaKey.substring(32)));

                            ApiResponse<AdInfoResult> adInfoResponse = JsonParser.parse(data, new JsonTypeRef<ApiResponse<AdInfoResult>>() {
                            });

                            if (adInfoResponse.data != null) {
                                List<AdInfo> newAds = adInfoResponse.data.adInfoList;

                                List<String> trackIds = new ArrayList<>();
                                for (AdInfo ad : newAds) {
                                    trackIds.add(ad.trackId);
                                }

                                // Caches the same track IDs as preloadAds and returns the fresh
                                // ads directly, without the expiry or exposure filter.
                                storeTrackIds(trackIds, request, config, adType);

                                return newAds;
                            }
                        }

                        // Reached for an empty body or a response without data.
                        return cachedAds;
                    }
                });
    }

    /**
     * Uncached request: no material or track IDs are written, and lastRequestTime is left
     * unchanged.
     */
    public Observable<List<AdInfo>> requestAds(final AdRequest request, final TapAdConfig config, final AdType adType) {
        return buildRequestBody(config, request, adType)
                .flatMap(
                        new Function<JSONObject, ObservableSource<List<AdInfo>>>() {
                            @Override
                            public ObservableSource<List<AdInfo>> apply(JSONObject jsonObject) throws Exception {
                                HttpClient httpClient = HttpClientManager.getInstance()
                                        .getClient("TapAdSDK");

                                HashMap<String, String> headers = new HashMap<>();
                                HashMap<String, String> params = new HashMap<>();

                                return httpClient.postRx(
                                        new JsonTypeRef<ApiResponse<AdInfoResult>>() {},
                                        "/tap_iem_ad/api_v4",
                                        headers,
                                        params,
                                        jsonObject
                                ).map(
                                        new Function<ApiResponse<AdInfoResult>, List<AdInfo>>() {
                                            @Override
                                            public List<AdInfo> apply(ApiResponse<AdInfoResult> adInfoResponse) {
                                                if (adInfoResponse != null && adInfoResponse.data != null) {
                                                    List<AdInfo> newAds = adInfoResponse.data.adInfoList;

                                                    if (newAds != null) {
                                                        return newAds;
                                                    }

                                                }

                                                // An empty list stands in for a missing response,
                                                // data or list, because an RxJava 2 map function may
                                                // not return null.
                                                return new ArrayList<>();
                                            }
                                        }
                                );
                            }
                        }
                );
    }

    /**
     * Tries the stored response first and goes to the network through fetchAds only when that
     * yields no ads.
     */
    public Observable<List<AdInfo>> loadCachedAds(final AdRequest request, final TapAdConfig config, final AdType adType) {
        return Observable.create(
                new ObservableOnSubscribe<List<AdInfo>>() {
                    @Override
                    public void subscribe(ObservableEmitter<List<AdInfo>> emitter) throws Exception {
                        ApiResponse<AdInfoResult> adInfoResponse = null;

                        String cachedData;

                        // 尝试读取素材缓存
                        try {
                            // A missing or undecryptable entry becomes an empty string, which then
                            // fails to parse and leaves adInfos at the fallback list.
                            cachedData = CryptoUtils.decrypt(storage.get(buildMaterialKey(config.mMediaId, request.spaceId, adType)), config.mMediaKey.substring(32));
                        } catch (Exception e) {
                            cachedData = "";
                        }

                        List<AdInfo> adInfos = cachedAds;

                        // 尝试解析素材缓存内容
                        try {
                            adInfoResponse = JsonParser.parse(cachedData, new JsonTypeRef<ApiResponse<AdInfoResult>>() {
                            });
                        } catch (Exception e) {
                        }

                        if (adInfoResponse != null && adInfoResponse.data != null) {
                            // 如果素材缓存内容解析成功则过滤所有过期广告
                            List<AdInfo> oldAds = adInfoResponse.data.adInfoList;

                            try {
                                // Any exception from the filter, whether from expiry, no exposed
                                // ads or a failed check, is swallowed, and the fallback list is
                                // kept.
                                List<AdInfo> newAds = filterExposedAds(oldAds, request, config, adType);
                                adInfos = newAds;
                            } catch (Exception e) {
                            }
                        }

                        emitter.onNext(adInfos);
                        emitter.onComplete();
                    }
                }
        ).flatMap(
                new Function<List<AdInfo>, ObservableSource<? extends List<AdInfo>>>() {
                    @Override
                    public ObservableSource<? extends List<AdInfo>> apply(List<AdInfo> adInfos) throws Exception {
                        // An empty result triggers fetchAds, which also refreshes the stored
                        // response and track IDs.
                        if (adInfos.size() == 0) {
                            return fetchAds(request, config, adType);
                        } else {
                            return Observable.just(adInfos);
                        }
                    }
                }
        );
    }
}
