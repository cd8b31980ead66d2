/*
 * Checks the device-side stores: SimpleCache persistence, LocationProvider's choice between a
 * device and an outside location, OaidProvider keeping a non-empty id, UninstalledAdStore save and
 * clear, and InstalledPackageCache's package list with its launcher fallback. Packages and
 * launcher activities are faked through the Robolectric package manager, and the package cache
 * singleton is cleared before each test so it loads anew.
 */
package com.tapsdk.tapad.adcache;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.location.LocationManager;
import android.util.Pair;

import com.tapsdk.tapad.AdServerTestBase;
import com.tapsdk.tapad.TapAdLocation;
import com.tapsdk.tapad.internal.cache.SimpleCache;
import com.tapsdk.tapad.internal.storage.LocalStorage;
import com.tapsdk.tapad.model.entities.UninstalledAdInfo;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class DeviceStateTest extends AdServerTestBase {

    @Before
    public void setUp() throws Exception {
        // Clearing the kept names and latch makes observePackages read the device again instead of
        // reusing a list from an earlier test.
        clearFields(InstalledPackageCache.getInstance(), "packageNames", "loadLatch");
    }

    @Test
    public void simpleCacheKeepsValuesAcrossInstances() {
        // Values written by separate instances are read back by a new one, so all instances share
        // one backing store.
        new SimpleCache(app).put("a", "1");
        new SimpleCache(app).put("b", "2");
        SimpleCache cache = new SimpleCache(app);

        assertEquals("1", cache.get("a"));
        cache.remove("a");
        // A removed key reads as "" while the other key is untouched.
        assertEquals("", new SimpleCache(app).get("a"));
        assertEquals("2", new SimpleCache(app).get("b"));
        // clear empties the store as every instance sees it.
        cache.clear();
        assertEquals("", new SimpleCache(app).get("b"));
        // A cache built with a null context stores nothing and does not throw.
        new SimpleCache(null).put("c", "3");
        assertEquals("", new SimpleCache(app).get("c"));
    }

    @Test
    public void locationComesFromTheDeviceWithItsDurationElseFromOutside() {
        LocationProvider provider = LocationProvider.getInstance();
        // Without a location permission, requestLocation keeps the location set from outside.
        provider.setLocation(new TapAdLocation(1, 2, 3));
        provider.requestLocation();
        assertEquals(1, provider.getLocation().first.latitude, 0);

        // Granting fine location and simulating a GPS fix gives the device a last known location
        // to report.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(39.9);
        location.setLongitude(116.4);
        location.setAccuracy(15);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        long before = System.currentTimeMillis();
        provider.requestLocation();
        Pair<TapAdLocation, Long> result = provider.getLocation();

        assertEquals(39.9, result.first.latitude, 1e-9);
        assertEquals(15, result.first.accuracy, 1e-9);
        // The Long in the pair lies between 0 and the milliseconds elapsed since just before
        // requestLocation.
        assertTrue(result.second >= 0 && result.second <= System.currentTimeMillis() - before);
    }

    @Test
    public void oaidSetEarlierIsKeptAndEmptyDoesNotWipeIt() {
        OaidProvider.getInstance().setOaid("oaid-1");
        // An empty value is ignored, so the earlier id stays both in memory and in OaidModel
        // storage under sp_oaid.
        OaidProvider.getInstance().setOaid("");

        assertEquals("oaid-1", OaidProvider.getInstance().getOaid());
        assertEquals("oaid-1", LocalStorage.getInstance("OaidModel").getString("sp_oaid", ""));
    }

    @Test
    public void uninstalledAdRecordIsSavedReadAndCleared() {
        // The record is kept across calls, with package and path read back unchanged.
        UninstalledAdStore.save(new UninstalledAdInfo("com.example.samplegame", "/data/apk/sample.apk"));

        UninstalledAdInfo info = UninstalledAdStore.get();
        assertEquals("com.example.samplegame", info.packageName);
        assertEquals("/data/apk/sample.apk", info.apkPath);
        UninstalledAdStore.clear();
        assertNull(UninstalledAdStore.get());
        // Stored text that cannot be read back as a record gives null instead of throwing.
        new SimpleCache(app).put("uninstalled_ad_info", "%%not base64%%");
        assertNull(UninstalledAdStore.get());
    }

    @Test
    public void installedPackagesFollowTheDeviceAndAddRemove() {
        installPackage("com.example.user", 0);
        // FLAG_SYSTEM marks a system package, which observePackages(true) leaves out.
        installPackage("com.android.system", ApplicationInfo.FLAG_SYSTEM);
        UninstalledAdStore.save(new UninstalledAdInfo("com.example.samplegame", "/data/apk/sample.apk"));

        List<String> packages = InstalledPackageCache.getInstance().observePackages(true).blockingFirst();

        assertTrue(packages.contains("com.example.user"));
        assertFalse(packages.contains("com.android.system"));
        // Adding an unrelated package keeps the pending record; adding the recorded package clears
        // it.
        InstalledPackageCache.getInstance().addPackage("com.example.other");
        assertNotNull(UninstalledAdStore.get());
        InstalledPackageCache.getInstance().addPackage("com.example.samplegame");
        assertNull(UninstalledAdStore.get());
        // getPackageArray reflects both additions and the removal.
        InstalledPackageCache.getInstance().removePackage("com.example.user");
        List<String> now = Arrays.asList(InstalledPackageCache.getInstance().getPackageArray());
        assertTrue(now.containsAll(Arrays.asList("com.example.other", "com.example.samplegame")));
        assertFalse(now.contains("com.example.user"));
    }

    @Test
    public void launcherAppsAreListedWhenAskedOrWhenAllPackagesAreSystem() throws Exception {
        installPackage("com.android.system", ApplicationInfo.FLAG_SYSTEM);
        addLauncherActivity("com.example.launcher");
        // Registering the same launcher twice still lists the package once, so duplicates are
        // merged.
        addLauncherActivity("com.example.launcher");

        // With false the list comes from launcher activities alone.
        assertEquals(Arrays.asList("com.example.launcher"), InstalledPackageCache.getInstance().observePackages(false).blockingFirst());

        clearFields(InstalledPackageCache.getInstance(), "packageNames", "loadLatch");
        // Removing the app's own package leaves only system packages, so observePackages(true)
        // falls back to launcher apps.
        shadowOf(app.getPackageManager()).removePackage(app.getPackageName());
        assertEquals(Arrays.asList("com.example.launcher"), InstalledPackageCache.getInstance().observePackages(true).blockingFirst());
    }
}
