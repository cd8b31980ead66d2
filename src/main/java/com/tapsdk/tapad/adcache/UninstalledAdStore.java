/*
 * Persists at most one UninstalledAdInfo under a fixed key, stored as the Base64 text of its
 * parcel bytes. save overwrites the previous entry, get reverses the encoding, and clear removes
 * it.
 */
package com.tapsdk.tapad.adcache;

import android.util.Base64;

import com.tapsdk.tapad.ContextHolder;
import com.tapsdk.tapad.internal.cache.KeyValueCache;
import com.tapsdk.tapad.internal.cache.SimpleCache;
import com.tapsdk.tapad.internal.support.data.parcel.ParcelUtils;
import com.tapsdk.tapad.model.entities.UninstalledAdInfo;

public class UninstalledAdStore {
    private static final String KEY = "uninstalled_ad_info";

    /**
     * Built with ContextHolder.appContext as it stands when this class is first loaded.
     */
    private static final KeyValueCache store = new SimpleCache(ContextHolder.appContext);

    public static void clear() {
        store.remove(KEY);
    }

    public static void save(UninstalledAdInfo uninstalledAdInfo) {
        String s = Base64.encodeToString(ParcelUtils.marshall(uninstalledAdInfo), Base64.DEFAULT);
        store.put(KEY, s);
    }

    /**
     * Returns the stored Base64 string as is, without decoding it.
     */
    public static String loadJson() {
        return store.get(KEY);
    }

    public static UninstalledAdInfo get() {
        String s = loadJson();
        if (s != null && s.length() > 0) {
            // Corrupt data and unmarshalling failures are caught and yield null, the same result
            // as a missing entry.
            try {
                return ParcelUtils.unmarshall(Base64.decode(s, Base64.DEFAULT), UninstalledAdInfo.CREATOR);
            } catch (Throwable throwable) {
                return null;
            }
        } else {
            return null;
        }

    }
}
