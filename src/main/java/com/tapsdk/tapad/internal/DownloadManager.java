/*
 * Downloads an ad's apk to a file for its package and starts its install. Callers hand in Task
 * objects. Every manager shares one single-thread executor, so tasks from all instances run one at
 * a time, in the order they were submitted. download writes the volatile state and progress fields
 * from that worker thread and posts each listener call to the main looper, so the listener sees
 * events in the order they happened. The constructor registers a package-added receiver that asks
 * the listener to check installation.
 */
package com.tapsdk.tapad.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.tapsdk.tapad.adcache.UninstalledAdStore;
import com.tapsdk.tapad.internal.net.HttpClient;
import com.tapsdk.tapad.internal.utils.PackageUtils;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.UninstalledAdInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads and installs one ad's apk. Tasks run off the main thread; the listener is told on the
 * main thread.
 */
public class DownloadManager {

    public enum DownloadState {
        DEFAULT, STARTED, COMPLETE, ERROR
    }

    public interface DownloadListener {
        void checkInstalled();

        void onProgress(int progress);

        void onPause();

        void onError();

        void onStart();

        void onComplete();
    }

    /**
     * Static, so every DownloadManager queues on the same thread, and a long download delays the
     * tasks of all the others.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final DownloadListener listener;
    /**
     * Written on the worker thread and read from any thread, hence volatile.
     */
    private volatile DownloadState state = DownloadState.DEFAULT;
    private volatile int progress = 0;
    /**
     * Set by execute before the task is queued, so isInstalled reflects the most recent task even
     * while that task still waits.
     */
    private volatile AdInfo adInfo;

    public DownloadManager(Context context, final DownloadListener listener) {
        // The application context outlives any Activity; the receiver below is registered on it.
        this.context = context.getApplicationContext();
        this.listener = listener;
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        // Fires for every package added on the device, not only the ad's own package, so
        // checkInstalled has to tell which one it was.
        this.context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                listener.checkInstalled();
            }
        }, filter);
    }

    public DownloadState getState() {
        return state;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Whether the package of the ad last worked on is installed.
     */
    public boolean isInstalled() {
        AdInfo ad = adInfo;
        return ad != null && ad.materialInfo != null && PackageUtils.isAppInstalled(context, ad.materialInfo.packageName);
    }

    public void execute(final Task task) {
        adInfo = task.adInfo;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A failing task is logged here instead of escaping to the thread's
                    // uncaught-exception handler.
                    task.run(DownloadManager.this);
                } catch (Exception e) {
                    TapADLogger.e("download task failed: " + e);
                }
            }
        });
    }

    private void notifyListener(Runnable runnable) {
        // Runs the listener call on the main thread, in the order of posting.
        mainHandler.post(runnable);
    }

    /**
     * Downloads from the button's link to DownloadFiles.fileFor; resume goes on from the bytes
     * already in the file when the server answers with a range.
     */
    private void download(AdInfo ad, boolean resume) {
        File file = DownloadFiles.fileFor(context, ad);
        // Resume counts only the bytes already on disk. For example, a 3000-byte partial file
        // gives done = 3000 and the header "bytes=3000-". With no resume or no file, done = 0 and
        // no Range header is sent.
        long done = resume && file.exists() ? file.length() : 0;
        state = DownloadState.STARTED;
        // Progress restarts at 0 even on resume; the first read recomputes it from done.
        progress = 0;
        notifyListener(listener::onStart);
        try {
            // The result of mkdirs is not checked; a folder that is still missing makes
            // FileOutputStream throw, which leads to the error path.
            file.getParentFile().mkdirs();
            Request.Builder request = new Request.Builder().url(ad.btnInteractionInfo.url);
            if (done > 0) {
                request.header("Range", "bytes=" + done + "-");
            }
            try (Response response = HttpClient.okHttpClient.newCall(request.build()).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code());
                }
                // Only 206 Partial Content means the server honoured the range. A 200 sends the
                // whole file, so done resets and the file is overwritten instead of appended to.
                boolean append = response.code() == 206;
                done = append ? done : 0;
                // With done = 3000 and a 206 body of 7000 bytes, total is 10000, so the
                // percentages cover the whole file.
                long total = done + response.body().contentLength();
                try (InputStream in = response.body().byteStream();
                     OutputStream out = new FileOutputStream(file, append)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        done += read;
                        // Integer percent: after 5000 of 10000 bytes it is 50. A total of 0 or
                        // less gives 0.
                        final int percent = total > 0 ? (int) (done * 100 / total) : 0;
                        // Only changed values are posted, so the listener is called at most once
                        // per percent step rather than once per 8 KB buffer.
                        if (percent != progress) {
                            progress = percent;
                            notifyListener(() -> listener.onProgress(percent));
                        }
                    }
                }
            }
            // Reached only after both streams close without an exception.
            state = DownloadState.COMPLETE;
            notifyListener(listener::onComplete);
        } catch (Exception e) {
            TapADLogger.e("download failed: " + e);
            state = DownloadState.ERROR;
            notifyListener(listener::onError);
        }
    }

    /**
     * Callers build tasks but can run them only through execute, because run is package-private.
     */
    public abstract static class Task {
        final AdInfo adInfo;

        Task(AdInfo adInfo) {
            this.adInfo = adInfo;
        }

        abstract void run(DownloadManager manager);
    }

    /**
     * Goes on from what is already downloaded.
     */
    public static class StartDownloadTask extends Task {
        public StartDownloadTask(AdInfo adInfo) {
            super(adInfo);
        }

        @Override
        void run(DownloadManager manager) {
            manager.download(adInfo, true);
        }
    }

    /**
     * Downloads again from an empty file.
     */
    public static class RetryDownloadTask extends Task {
        public RetryDownloadTask(AdInfo adInfo) {
            super(adInfo);
        }

        @Override
        void run(DownloadManager manager) {
            manager.download(adInfo, false);
        }
    }

    /**
     * Records the app as downloaded but not installed, then opens the system installer.
     */
    public static class InstallApkTask extends Task {
        public InstallApkTask(AdInfo adInfo) {
            super(adInfo);
        }

        @Override
        void run(DownloadManager manager) {
            File file = DownloadFiles.fileFor(manager.context, adInfo);
            // Saved before the installer starts, pairing the package with its apk path;
            // InstallRecorder clears the record once that package is installed.
            UninstalledAdStore.save(new UninstalledAdInfo(adInfo.materialInfo.packageName, file.getPath()));
            // A file Uri. FLAG_ACTIVITY_NEW_TASK is required because the intent is started from
            // the application context, not from an Activity.
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            manager.context.startActivity(intent);
        }
    }
}
