/*
 * Makes an ad's video available locally and records its path in the AdInfo's cachedVideoUri. On
 * subscription it reuses the cached file for the video's file name if one exists; otherwise it
 * downloads the URL with OkHttp and saves the bytes. An unsupported name, an unsuccessful response
 * or a save error emits "", so the AdInfo still arrives with an empty URI. Exceptions thrown by
 * the download call itself reach onError.
 */
package com.tapsdk.tapad.adcache;

import com.tapsdk.tapad.internal.cache.FileCache;
import com.tapsdk.tapad.internal.utils.CachePathUtils;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.internal.utils.UrlUtils;
import com.tapsdk.tapad.model.entities.AdInfo;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Function;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class VideoCacheLoader {

    public Observable<AdInfo> cacheVideo(final AdInfo info) {
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                TapADLogger.d("Begin to cache video");
                // A null materialInfo or videoInfo throws here, and the exception reaches onError.
                String videoUrl = info.materialInfo.videoInfo.videoUrl;
                String fileName = UrlUtils.getFileName(videoUrl);
                TapADLogger.d("cache file name:" + fileName);
                // Only names containing "mp4" anywhere are cached. For example, "clip.mp4" passes,
                // while "clip.webm" emits "" and nothing is downloaded.
                if (!fileName.contains("mp4")) {
                    TapADLogger.e("Cache fail " + "This File doesn't support cache");
                    emitter.onNext("");
                    emitter.onComplete();
                    return;
                }
                String fullPath = FileCache.getCachedFilePath(CachePathUtils.getDirectory(fileName), fileName);
                // A non-empty path means the file is already cached, so no network request is
                // made.
                if (fullPath.length() > 0) {
                    emitter.onNext(fullPath);
                } else {
                    String result = "";
                    // A new client is built on each call, and execute() blocks the subscribing
                    // thread, so the subscriber's scheduler decides where the download runs.
                    OkHttpClient client = new OkHttpClient.Builder().build();
                    Request request = new Request.Builder().url(videoUrl).build();
                    Response response = client.newCall(request).execute();
                    if (response.isSuccessful() && response.body() != null) {
                        try {
                            // The whole body is read into memory before being written to the cache
                            // directory.
                            result = FileCache.saveFile(response.body().bytes(), CachePathUtils.getDirectory(fileName), fileName);
                            emitter.onNext(result);
                            emitter.onComplete();
                            return;
                        } catch (IOException e) {
                            result = "Cache fail " + e.toString();
                        }
                    } else {
                        // The response is closed before a failure result is reported.
                        response.close();
                        result = "Failed to download file";
                    }
                    TapADLogger.e(result);
                    emitter.onNext("");
                }
                // The cache-hit and failure paths share this completion; the success path
                // completed and returned earlier.
                emitter.onComplete();
            }
        }).map(new Function<String, AdInfo>() {
            @Override
            public AdInfo apply(String s) throws Exception {
                // The passed AdInfo is changed in place and returned. A "" from a failure
                // overwrites any earlier cached URI.
                info.cachedVideoUri = s;
                return info;
            }
        });
    }
}
