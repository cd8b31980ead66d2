/*
 * Base for Robolectric tests that run the library against a local ad server: before each test it
 * stores the application context, initialises local storage, starts the server, routes both named
 * HTTP clients to it and builds a media config, and after each test it stops the server. Helpers
 * build requests, fake installed packages and launcher activities, reset singleton fields and
 * drive the main looper until a condition holds.
 */
package com.tapsdk.tapad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import adserver.AdServer;

import com.tapsdk.tapad.internal.storage.LocalStorage;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the ad-server stand-in and joins the library to it as a caller would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AdServerTestBase {
    protected AdServer server;
    protected Application app;
    protected TapAdConfig config;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The context goes into ContextHolder before LocalStorage.init and any library call, since
        // code such as DeviceUtils.getPhysicalMemoryBytes reads it from there.
        ContextHolder.appContext = app;
        LocalStorage.init(app);
        server = new AdServer();
        // Both client names are registered again before every test, so a test that points TapAdSDK
        // elsewhere does not carry that into the next one.
        HttpClientManager.getInstance().register("TapAdSDK", server.baseUrl());
        HttpClientManager.getInstance().register("AdMaterial", server.apkRecordBase());
        config = new TapAdConfig();
        // Media id 100 is what the config request body is checked for, and the key's text from
        // index 32 on is what stored ads are decrypted with in AdLoadersTest.
        config.mMediaId = 100;
        config.mMediaKey = "0123456789abcdef0123456789abcdef-media-secret";
        config.mMediaVersion = "1";
    }

    @After
    public void stopServer() {
        // Some tests stop the server early to show an answer came from memory or disk rather than
        // the network.
        server.stop();
    }

    /**
     * Only spaceId and userId are set; every other AdRequest field is left as the constructor
     * leaves it.
     */
    protected static AdRequest request(int spaceId, String userId) {
        AdRequest request = new AdRequest();
        request.spaceId = spaceId;
        request.userId = userId;
        return request;
    }

    protected void installPackage(String packageName, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        // Flags such as ApplicationInfo.FLAG_SYSTEM mark the package as a system app, which the
        // installed-package list leaves out.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Registers the package's launcher activity, for the launcher query and its launch intent. */
    protected void addLauncherActivity(String packageName) {
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.activityInfo = new ActivityInfo();
        resolveInfo.activityInfo.packageName = packageName;
        resolveInfo.activityInfo.name = packageName + ".Main";
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, resolveInfo);
        // The launcher intent is copied before setPackage, so the first registration stays without
        // a package.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(launcher).setPackage(packageName), resolveInfo);
    }

    /** Clears the named fields of a process-wide instance, so a test starts it unloaded, as on a new start. */
    protected static void clearFields(Object instance, String... names) throws Exception {
        for (String name : names) {
            // getDeclaredField looks only at the instance's own class, so a name from a superclass
            // or a misspelt one throws NoSuchFieldException, and a primitive field cannot take
            // null.
            Field field = instance.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(instance, null);
        }
    }

    /** Runs main-thread work until the condition holds, for at most five seconds. */
    protected static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of idling plus a 10 ms sleep make the five-second cap; on timeout it returns
        // without failing, so the caller must assert the condition itself.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last idle runs main-thread work queued in the round where the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
