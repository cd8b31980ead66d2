/*
 * Supplies the device OAID, checking memory first, then a value saved in local storage. If neither
 * has one, it starts a background lookup and returns an empty string for now. The lookup loads a
 * native library once, then calls a helper class's getOAID by reflection, running on the io
 * scheduler and delivering on the main thread. A non-empty result is kept in memory and saved, so
 * later calls return it synchronously. setOaid lets a caller supply the value directly and
 * persists it the same way.
 */
package com.tapsdk.tapad.adcache;

import android.content.Context;

import com.tapsdk.tapad.ContextHolder;
import com.tapsdk.tapad.internal.storage.LocalStorage;
import com.tapsdk.tapad.internal.utils.TapADLogger;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class OaidProvider {

    private final static String TAG = "OaidModel";

    /**
     * Volatile because the main-thread result callback writes it while other threads read it in
     * getOaid.
     */
    private volatile String oaid;
    /**
     * Set before the load attempt, so a failed load is not tried again.
     */
    private volatile boolean libraryLoaded;
    /**
     * Only touched inside fetchOaidBlocking, under this object's monitor.
     */
    private CountDownLatch oaidLatch = null;

    private static final String SP_KEY_OAID = "sp_oaid";

    private static final long TIMEOUT_MS = 2000;//超时时间

    private OaidProvider() {
        this.libraryLoaded = false;
    }


    public static OaidProvider getInstance() {
        return OaidHolder.INSTANCE;
    }

    /**
     * Reflection lets this work whether or not the helper class is present. A missing class or
     * method, or any other exception, is logged and "" is returned. Passing null as the receiver
     * to invoke means getOAID must be static.
     */
    private String loadOaidFromLibrary() {
        String oaid = "";
        try {
            Class<?> oaidClass = Class.forName("com.tds.tapdb.internal.OaidHelper");
            Method oaidMethod = oaidClass.getDeclaredMethod("getOAID", Context.class);
            oaidMethod.setAccessible(true);
            oaid = (String) oaidMethod.invoke(null, ContextHolder.appContext);
        } catch (Exception ex) {
            TapADLogger.e(ex.getMessage());
        }
        return oaid;
    }

    /**
     * Fetches run one at a time: each waits up to 2000 ms on an earlier one, then starts its own
     * fetch whether or not the wait finished. Interruption is rethrown as TimeoutException.
     */
    private synchronized String fetchOaidBlocking() throws TimeoutException {
        if (oaidLatch != null) {
            try {
                oaidLatch.await(TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                throw new TimeoutException("get install list timeout");
            }
        }
        oaidLatch = new CountDownLatch(1);
        String oaid = "";
        try {
            oaid = loadOaidFromLibrary();
        } catch (Exception | Error e) {
        }
        oaidLatch.countDown();

        return oaid;
    }

    public String getOaid() {
        // An empty value in memory counts as missing.
        if (oaid == null || oaid.length() <= 0) {
            // Initializes storage on demand, so the lookup works even when this runs first.
            if (!LocalStorage.isInitialized()) {
                LocalStorage.init(ContextHolder.appContext);
            }
            final LocalStorage storage = LocalStorage.getInstance(TAG);
            final String spOaid;
            if (storage != null && (spOaid = storage.getString(SP_KEY_OAID, "")) != null && spOaid.length() > 0) {
                oaid = spOaid;
                TapADLogger.d("getCacheOaId sync from sp:" + oaid);
            } else {
                // Each call that finds no cached value starts its own pipeline. The library load
                // comes first, and its result is ignored; then comes the blocking fetch.
                // fetchOaidBlocking runs overlapping fetches one at a time.
                Observable.create(new ObservableOnSubscribe<String>() {
                    @Override
                    public void subscribe(ObservableEmitter<String> e) throws Exception {
                        try {
                            String result = "";
                            if (!libraryLoaded) {
                                libraryLoaded = true;
                                System.loadLibrary("msaoaidsec");
                            }
                            result = "";
                            e.onNext(result);
                            e.onComplete();
                        } catch (Exception | Error e2) {
                            e.onError(e2);
                        }
                    }
                }).timeout(TIMEOUT_MS, TimeUnit.MILLISECONDS).flatMap(new Function<String, ObservableSource<String>>() {
                    @Override
                    public ObservableSource<String> apply(String ignore) throws Exception {
                        return Observable.just(fetchOaidBlocking());
                    }
                }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String oaid) throws Exception {
                                //非空判断，为空时未正常获取oaid
                                if (oaid != null && oaid.length() > 0) {
                                    OaidProvider.this.oaid = oaid;
                                    TapADLogger.d("get oaid asyc:" + OaidProvider.this.oaid);
                                    if (storage != null) {
                                        storage.putString(SP_KEY_OAID, oaid);
                                    }
                                }
                            }
                        }, new Consumer<Throwable>() {
                            // Errors are dropped, including the timeout and a failed library load;
                            // the caller has already received "".
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                            }
                        });
                // The caller gets "" on this call even if the lookup later succeeds.
                return "";
            }
        } else {
            TapADLogger.d("getCacheOaId sync from memory:" + oaid);
        }

        return oaid;
    }

    public void setOaid(String oaid) {
        TapADLogger.d("set oaid from init0:" + oaid);
        // Null or empty values are ignored, keeping any earlier OAID.
        if (oaid != null && oaid.length() > 0) {
            this.oaid = oaid;
            TapADLogger.d("set oaid from init1:" + oaid);

            if (!LocalStorage.isInitialized()) {
                LocalStorage.init(ContextHolder.appContext);
            }
            final LocalStorage storage = LocalStorage.getInstance(TAG);
            if (storage != null) {
                storage.putString(SP_KEY_OAID, oaid);
            }
        }
    }

    static class OaidHolder {
        public static OaidProvider INSTANCE = new OaidProvider();
    }
}
