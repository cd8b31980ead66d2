/*
 * Sends a batch of user actions to the activity report endpoint together with a snapshot of app
 * and device details. The body holds an api version and a random request id. A media block carries
 * the app's package, version and optional channel. A device block is filled from DeviceUtils, the
 * device id manager, the Tap open-id provider and the installed-package cache. Each non-null
 * action gets one entry. The post goes through the shared client's postRx, and the returned
 * Observable emits only the response's data payload.
 */
package com.tapsdk.tapad.adcache;

import com.tapsdk.tapad.ContextHolder;
import com.tapsdk.tapad.HttpClientManager;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.UserAction;
import com.tapsdk.tapad.internal.net.HttpClient;
import com.tapsdk.tapad.internal.net.ApiResponse;
import com.tapsdk.tapad.internal.net.json.JsonTypeRef;
import com.tapsdk.tapad.internal.utils.DeviceIdManager;
import com.tapsdk.tapad.internal.utils.DeviceUtils;
import com.tapsdk.tapad.model.entities.UserActionResult;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserActionReporter {
    public Observable<UserActionResult> reportUserActions(UserAction[] actions, TapAdConfig config) {
        HttpClient client = HttpClientManager.getInstance().getClient("TapAdSDK");
        //Query parameters
        Map<String, String> query = new HashMap<>();
        //Headers
        Map<String, String> headerMap = new HashMap<>();
        //Request json body
        JSONObject bodyJson = new JSONObject();
        try {
            // The version is sent as the string "1", not a number.
            bodyJson.put("api_version", "1");
            JSONObject mediaJson = new JSONObject();
            mediaJson.put("media_id", config.mMediaId);
            // Each call gets a fresh UUID, which JSONObject writes out as its string form.
            bodyJson.put("request_id", UUID.randomUUID());

            //媒体信息
            JSONObject appJson = new JSONObject();
            //包名
            appJson.put("package_name", DeviceUtils.getPackageName(ContextHolder.appContext));
            //app版本
            appJson.put("app_version", DeviceUtils.getAppVersionName(ContextHolder.appContext));
            // The channel is omitted when it is null or empty.
            if (config.gameChannel != null && config.gameChannel.length() > 0) {
                appJson.put("channel", config.gameChannel);
            }
            mediaJson.put("app", appJson);
            bodyJson.put("media", mediaJson);

            //装备信息
            JSONObject deviceJson = new JSONObject();
            //android系统
            deviceJson.put("os_type", 1);
            deviceJson.put("os_version", DeviceUtils.getOsVersion());
            deviceJson.put("model", DeviceUtils.getModel());
            deviceJson.put("brand", DeviceUtils.getBrand());
            // Index 0 is read as the width and index 1 as the height.
            int[] screenSize = DeviceUtils.getScreenSize(ContextHolder.appContext);
            deviceJson.put("screen_width", screenSize[0]);
            deviceJson.put("screen_height", screenSize[1]);

            String imei;
            // The device IMEI is read only when the host's controller allows phone-state access.
            // Otherwise a developer-supplied value is sent if it is non-empty, and failing that
            // the imei key is left out.
            if (config.mCustomController.isCanUsePhoneState()) {
                imei = DeviceUtils.getImei(ContextHolder.appContext);
                deviceJson.put("imei", imei);
            } else {
                String devImei = config.mCustomController.getDevImei();
                if (devImei != null && devImei.length() > 0) {
                    deviceJson.put("imei", devImei);
                }
            }

            deviceJson.put("android_id", DeviceUtils.getAndroidId(ContextHolder.appContext, config));
            // The oaid, taptap_id, system_update_time and system_boot_time fields are always sent
            // as fixed empty or zero values.
            deviceJson.put("oaid", "");
            deviceJson.put("device_id", DeviceIdManager.INSTANCE.getDeviceId());
            deviceJson.put("taptap_id", "");
            //设备语言
            deviceJson.put("language", DeviceUtils.getLanguage());
            //设备类型 1:手机、2:平板
            deviceJson.put("device_type", DeviceUtils.isTablet(ContextHolder.appContext) ? 2 : 1);
            //设备国家
            deviceJson.put("country", DeviceUtils.getCountry());
            //设备名称
            deviceJson.put("device_name", DeviceUtils.getDeviceName());
            //设备内存物理空间(字节)
            deviceJson.put("physical_memory_byte", DeviceUtils.getPhysicalMemoryBytes());
            //设备硬盘总大小(字节)
            deviceJson.put("harddisk_size_byte", DeviceUtils.getDiskSizeBytes());
            //系统本体更新时间
            deviceJson.put("system_update_time", 0);
            //系统启动时间
            deviceJson.put("system_boot_time", 0);
            //用户TapTap ID
            String tapOpenId = TapOpenIdProvider.getInstance().getTapOpenId();
            if (tapOpenId != null && tapOpenId.length() > 0) {
                deviceJson.put("tap_open_id", tapOpenId);
            }

            // This reads the cache without loading it, so the field is absent until packages have
            // been loaded or added.
            String[] installPackages = InstalledPackageCache.getInstance().getPackageArray();
            if (installPackages.length > 0) {
                // Arrays.toString produces one string rather than a JSON array; for example
                // {"com.a", "com.b"} becomes "[com.a, com.b]".
                deviceJson.put("installed_package", Arrays.toString(installPackages));
            }
            bodyJson.put("device", deviceJson);

            JSONArray userActionJsonArray = new JSONArray();
            // Null actions are skipped, so an empty or all-null array sends an empty user_action
            // array. A null array throws from this method instead of through the Observable.
            for (int i = 0; i < actions.length; i++) {
                UserAction userAction = actions[i];
                if (userAction != null) {
                    JSONObject userActionJson = new JSONObject();
                    userActionJson.put("action_type", userAction.actionType);
                    userActionJson.put("action_time", userAction.actionTime);
                    userActionJson.put("amount", userAction.amount);
                    userActionJson.put("is_win", userAction.winStatus);
                    userActionJsonArray.put(userActionJson);
                }
            }
            bodyJson.put("user_action", userActionJsonArray);
        } catch (JSONException e) {
        }
        return client.postRx(new JsonTypeRef<ApiResponse<UserActionResult>>() {
        }, "/user_activities/report", headerMap, query, bodyJson).map(new Function<ApiResponse<UserActionResult>, UserActionResult>() {
            @Override
            public UserActionResult apply(ApiResponse<UserActionResult> response) throws Exception {
                // If data is null, RxJava's map signals a NullPointerException instead of emitting
                // a value.
                return response.data;
            }
        });
    }
}
