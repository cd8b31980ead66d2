/*
 * Keeps a process-wide cache of package names, filled lazily from the package manager and then
 * edited as packages are added or removed. Both loaders hold the class lock and return the cached
 * list once one exists. Otherwise they scan the device, remove duplicate names through a HashSet
 * and publish the result as a CopyOnWriteArrayList. loadInstalledPackages keeps only non-system
 * apps and falls back to the activity scan of loadAllPackages when that leaves nothing.
 * getPackages and getPackageArray read the cache without ever loading it.
 */
package com.tapsdk.tapad.adcache;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;

import com.tapsdk.tapad.ContextHolder;
import com.tapsdk.tapad.internal.install.InstallRecorder;
import com.tapsdk.tapad.internal.utils.DeviceUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class InstalledPackageCache {

    /**
     * Counted down once a scan finishes, and volatile so each thread sees the latest instance.
     */
    private volatile CountDownLatch loadLatch;

    /**
     * Null means no load or add has happened yet, and readers treat that as empty.
     */
    private CopyOnWriteArrayList<String> packageNames = null;

    /**
     * One shared instance is handed to every caller before loading, so anything added to it would
     * be seen by later callers.
     */
    private static final List<String> EMPTY_PACKAGES = new ArrayList<>();

    private static final long TIMEOUT_MS = 2000;//超时时间

    private InstalledPackageCache() {
    }


    public static InstalledPackageCache getInstance() {
        return PackageCacheHolder.INSTANCE;
    }

    private List<String> loadAllPackages() throws TimeoutException {
        synchronized (InstalledPackageCache.class) {
            if (packageNames != null) {
                return packageNames;
            }
            // A latch left set with no list means an earlier scan did not finish. The wait then
            // lasts up to 2000 ms, after which a fresh scan runs. An interrupt during the wait is
            // rethrown as TimeoutException.
            if (loadLatch != null) {
                try {
                    if (loadLatch.await(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                        return packageNames;
                    }
                } catch (Exception e) {
                    throw new TimeoutException("get all package list timeout");
                }
            }
            loadLatch = new CountDownLatch(1);
            List<ResolveInfo> apps = DeviceUtils.queryActivities(ContextHolder.appContext);
            Set<String> tempPackageNames = new HashSet<>();
            // Several activities can share one package, so the set drops repeats, and the
            // resulting list order is not fixed.
            for (ResolveInfo app : apps) {
                tempPackageNames.add(app.activityInfo.packageName);
            }
            packageNames = new CopyOnWriteArrayList<>(tempPackageNames);
            loadLatch.countDown();
            return packageNames;
        }
    }

    public Observable<List<String>> observePackages(boolean hasInstalledOnly) {
        return Observable.create(new ObservableOnSubscribe<List<String>>() {
            @Override
            public void subscribe(ObservableEmitter<List<String>> emitter) throws Exception {
                // The load runs at subscription time on the subscriber's scheduler. A
                // TimeoutException thrown by a loader is delivered to onError by
                // Observable.create.
                emitter.onNext(hasInstalledOnly ? loadInstalledPackages() : loadAllPackages());
                emitter.onComplete();
            }
        });
    }

    public List<String> getPackages() {
        return packageNames == null ? EMPTY_PACKAGES : packageNames;
    }

    /**
     * The install is recorded even for a null or empty name. Creating the list here makes later
     * load calls return only the added names instead of scanning. Adding a name that is already
     * present stores it twice.
     */
    public void addPackage(final String packageName) {
        InstallRecorder.recordInstalled(packageName);

        if (packageNames == null) {
            packageNames = new CopyOnWriteArrayList<>();
        }
        if (packageName != null && packageName.length() > 0) {
            packageNames.add(packageName);
        }
    }

    public void removePackage(final String packageName) {
        if (packageNames != null && packageName != null && packageName.length() > 0) {
            packageNames.remove(packageName);
        }
    }

    /**
     * Copies the names into a fresh array, so callers get a snapshot.
     */
    public String[] getPackageArray() {
        if (packageNames == null || packageNames.size() == 0) {
            return new String[]{};
        } else {
            String[] packageArray = new String[packageNames.size()];
            packageNames.toArray(packageArray);
            return packageArray;
        }
    }

    public List<String> loadInstalledPackages() throws TimeoutException {
        synchronized (InstalledPackageCache.class) {
            if (packageNames != null) {
                return packageNames;
            }
            if (loadLatch != null) {
                try {
                    if (loadLatch.await(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                        return packageNames;
                    }
                } catch (Exception e) {
                    throw new TimeoutException("get install list timeout");
                }
            }
            loadLatch = new CountDownLatch(1);
            List<PackageInfo> installedPackages = DeviceUtils.getInstalledPackages(ContextHolder.appContext);
            Set<String> tempPackageNames = new HashSet<>();
            for (PackageInfo packageInfo : installedPackages) {
                //过滤系统应用包
                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    tempPackageNames.add(packageInfo.packageName);
                }
            }
            packageNames = new CopyOnWriteArrayList<>(tempPackageNames);
            // If every installed package is a system app, or none are returned, the cache and
            // latch are cleared and the activity scan runs instead. The class lock is reentrant,
            // so the nested call does not block itself.
            if (packageNames.size() == 0) {
                loadLatch.countDown();
                packageNames = null;
                loadLatch = null;
                return loadAllPackages();
            }
            return packageNames;
        }
    }

    /**
     * INSTANCE is created when this holder is first used, which happens in getInstance, so there
     * is one lazily built instance.
     */
    static class PackageCacheHolder {
        public static InstalledPackageCache INSTANCE = new InstalledPackageCache();
    }
}
