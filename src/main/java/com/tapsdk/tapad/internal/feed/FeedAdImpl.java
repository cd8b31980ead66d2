/*
 * Wraps one ad record as a feed ad that the host app shows and binds its own views to. The
 * constructor builds a download manager whose callbacks pass progress, errors and completion on to
 * whichever download listener is set later. Some of those callbacks also check on a background
 * thread whether the app is installed, then report onInstalled on the main thread.
 * registerViewForInteraction attaches click handlers to the given views, starts exposure tracking
 * for the container and records it as the bound container. From then on getAdView returns a cached
 * video view for that container instead of a placeholder. The background checks are held in a
 * composite disposable that release disposes.
 */
package com.tapsdk.tapad.internal.feed;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.tapsdk.tapad.ComplianceInfo;
import com.tapsdk.tapad.TapAppDownloadListener;
import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.internal.DownloadFiles;
import com.tapsdk.tapad.internal.DownloadManager;
import com.tapsdk.tapad.internal.exposure.ExposureTracker;
import com.tapsdk.tapad.internal.feed.render.FeedAdRenderer;
import com.tapsdk.tapad.internal.router.InteractionRouter;
import com.tapsdk.tapad.internal.tracker.ClickTracker;
import com.tapsdk.tapad.internal.ui.video.AdVideoView;
import com.tapsdk.tapad.internal.utils.ActivityUtils;
import com.tapsdk.tapad.internal.utils.PackageUtils;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.ImageInfo;
import com.tapsdk.tapad.model.entities.MaterialInfo;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FeedAdImpl implements TapFeedAd {

    /**
     * Used when the button's floating layer style is 1 and the app is not installed, so the host
     * decides how to show the layer instead of a direct download starting.
     */
    public interface FloatingLayerListener {
        void onFloatingLayerRequested(TapFeedAd ad);
    }

    /**
     * Handed to the exposure tracker along with the container; its unit is whatever the tracker
     * uses.
     */
    private static final int EXPOSURE_THRESHOLD = 30;
    private final AdInfo adInfo;
    /**
     * Returned by getImageInfoList when the ad has no material info, so callers get an empty list
     * instead of null; nothing here ever fills it.
     */
    private final List<ImageInfo> fallbackImages = new ArrayList<>();
    /**
     * Held weakly so the ad does not keep the context alive; get() can return null once the
     * context is gone, and that null reaches the package checks and activity lookups.
     */
    private final WeakReference<Context> contextRef;
    private final DownloadManager downloadManager;
    private final FeedAdRenderer renderer;
    private final View placeholderView;
    /**
     * Stays null until registerViewForInteraction runs, and getAdView uses it as the key into the
     * shared video view cache.
     */
    private ViewGroup adContainer;
    private final ExposureTracker<TapFeedAd> exposureTracker;
    /**
     * Supplied by the creator and possibly shared, so ads bound to the same container reuse one
     * AdVideoView.
     */
    private final Map<ViewGroup, AdVideoView> adViewCache;
    private final FloatingLayerListener floatingLayerListener;
    /**
     * Set only by registerViewForInteraction, and only with a non-null listener.
     */
    private AdInteractionListener interactionListener;
    /**
     * May still be null when download callbacks fire, so every use checks it first.
     */
    private TapAppDownloadListener downloadListener;

    /**
     * Holds the install-check subscriptions. Once release has disposed it, RxJava disposes any
     * subscription added afterwards right away.
     */
    CompositeDisposable disposables = new CompositeDisposable();

    public FeedAdImpl(
            AdInfo adInfo,
            WeakReference<Context> context,
            ExposureTracker<TapFeedAd> exposureTracker,
            Map<ViewGroup, AdVideoView> viewCache,
            FeedAdRenderer renderer,
            FloatingLayerListener listener
    ) {
        this.adInfo = adInfo;
        this.contextRef = context;
        this.renderer = renderer;
        // Returned by getAdView until a container is registered; it is built from the context as
        // it is at construction time.
        this.placeholderView = new View(context.get());
        this.exposureTracker = exposureTracker;
        this.adViewCache = viewCache;
        this.floatingLayerListener = listener;
        // These callbacks read the downloadListener field when they fire, not when the manager is
        // built, so a listener set later still receives events.
        this.downloadManager = new DownloadManager(context.get(), new DownloadManager.DownloadListener() {
            @Override
            public void checkInstalled() {
                // Skips the check when nobody would be told or there is no package name to look
                // up.
                if (null != downloadListener
                        && null != adInfo
                        && null != adInfo.materialInfo) {
                    Disposable dis = Observable.create(new ObservableOnSubscribe<Boolean>() {
                        @Override
                        public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                            // The state is read on the io thread. While a download is STARTED the
                            // result is false even if the package is present, so a download in
                            // progress is not reported as installed.
                            DownloadManager.DownloadState state = downloadManager.getState();
                            try {
                                emitter.onNext(
                                        state != DownloadManager.DownloadState.STARTED &&
                                                PackageUtils.isAppInstalled(contextRef.get(),
                                                        adInfo.materialInfo.packageName)
                                );
                                emitter.onComplete();
                            } catch (Exception e) {
                                emitter.onError(e);
                            }
                        }
                    }).subscribeOn(Schedulers.io()) // 后台生成
                            .observeOn(AndroidSchedulers.mainThread()) // 主线程中处理发送结果
                            .subscribe(new Consumer<Boolean>() {
                                        @Override
                                        public void accept(Boolean isInstalled) throws Exception {
                                            // Only a true result notifies the listener; false
                                            // produces no callback at all.
                                            if (isInstalled && null != downloadListener) {
                                                downloadListener.onInstalled();
                                            }
                                        }
                                    },
                                    new Consumer<Throwable>() {
                                        // Errors from the package check are dropped, so a failed
                                        // check just leaves the listener without an onInstalled
                                        // call.
                                        @Override
                                        public void accept(Throwable throwable)
                                                throws Exception { }
                                    }
                            );
                    disposables.add(dis);
                }
            }

            @Override
            public void onProgress(int progress) {
                if (null != downloadListener) {
                    downloadListener.onUpdateDownloadProgress(progress);
                }
            }

            @Override
            public void onPause() {

            }

            @Override
            public void onError() {
                if (null != downloadListener) {
                    downloadListener.onDownloadError();
                }
            }

            @Override
            public void onStart() {
                if (null != downloadListener) {
                    downloadListener.onDownloadStart();
                    // After reporting the start, it checks whether the package is already
                    // installed. Unlike checkInstalled, this check has no guard against the
                    // STARTED state.
                    Disposable dis = Observable.create(new ObservableOnSubscribe<Boolean>() {
                        @Override
                        public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                            try {
                                emitter.onNext(
                                        null != adInfo.materialInfo &&
                                                PackageUtils.isAppInstalled(contextRef.get(),
                                                        adInfo.materialInfo.packageName)
                                );
                                emitter.onComplete();
                            } catch (Exception e) {
                                emitter.onError(e);
                            }
                        }
                    }).subscribeOn(Schedulers.io()) // 后台生成
                            .observeOn(AndroidSchedulers.mainThread()) // 主线程中处理发送结果
                            .subscribe(new Consumer<Boolean>() {
                                        @Override
                                        public void accept(Boolean isInstalled) throws Exception {
                                            if (isInstalled && null != downloadListener) {
                                                downloadListener.onInstalled();
                                            }
                                        }
                                    },
                                    new Consumer<Throwable>() {
                                        @Override
                                        public void accept(Throwable throwable)
                                                throws Exception { }
                                    }
                            );
                    disposables.add(dis);
                }
            }

            @Override
            public void onComplete() {
                // The install task is queued before the listener hears that the download is
                // complete.
                downloadManager.execute(new DownloadManager.InstallApkTask(adInfo));
                if (null != downloadListener) {
                    downloadListener.onDownloadComplete();
                }
            }
        });
    }

    /**
     * Cancels only the pending install checks; the download manager and the exposure tracking are
     * not stopped here.
     */
    public void release() {
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    public AdInfo getAdInfo() {
        return adInfo;
    }

    public AdInteractionListener getInteractionListener() {
        return interactionListener;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof FeedAdImpl)) {
            return false;
        }

        FeedAdImpl that = (FeedAdImpl) obj;
        // Equality, like hashCode, depends only on trackId, so two instances wrapping ads with the
        // same trackId count as the same ad in sets and maps.
        return that.adInfo.trackId.equals(this.adInfo.trackId);
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }

    @Override
    public View getAdView() {
        // No container is bound yet, so the placeholder goes back instead of a video view.
        if (null == adContainer) {
            return placeholderView;
        }
        AdVideoView videoView = adViewCache.get(adContainer);
        if (null == videoView) {
            // The first call for a container builds a view with the activity behind the context
            // and the renderer's sound config, then caches it under that container.
            Activity activity = ActivityUtils.findActivity(contextRef.get());
            videoView = new AdVideoView(activity);
            videoView.setSoundConfig(renderer);
            adViewCache.put(adContainer, videoView);
        }
        // The view is re-bound on every call. If two ads share a container, the cached view ends
        // up showing whichever ad called getAdView last.
        videoView.bindAd(this);
        return videoView;
    }

    @Override
    public ComplianceInfo getComplianceInfo() {
        // Each getter reads adInfo when it is called, so the returned object reflects the ad's
        // fields at that moment.
        return new ComplianceInfo() {
            @Override
            public String getAppName() {
                return adInfo.materialInfo != null ? adInfo.materialInfo.title : "";
            }

            @Override
            public String getAppVersion() {
                return adInfo.projectVersion;
            }

            @Override
            public String getDeveloperName() {
                return adInfo.projectSupplier;
            }
        };
    }

    @Override
    public String getDescription() {
        MaterialInfo materialInfo = adInfo.materialInfo;
        return materialInfo != null ? materialInfo.description : "";
    }

    @Override
    public String getIconUrl() {
        MaterialInfo materialInfo = adInfo.materialInfo;
        return materialInfo != null ? materialInfo.iconUrl : "";
    }

    @Override
    public List<ImageInfo> getImageInfoList() {
        if (adInfo.materialInfo != null) {
            return adInfo.materialInfo.imageInfoList;
        } else {
            return fallbackImages;
        }
    }

    @Override
    public int getImageMode() {
        // Returns 0 when there is no material info.
        return adInfo.materialInfo != null ? adInfo.materialInfo.materialType : 0;
    }

    @Override
    public Map<String, Object> getMediaExtraInfo() {
        return adInfo.mediaExtraInfoMap;
    }

    @Override
    public double getScore() {
        return adInfo.score;
    }

    @Override
    public String getTitle() {
        MaterialInfo materialInfo = adInfo.materialInfo;
        return materialInfo != null ? materialInfo.title : "";
    }

    @Override
    public int hashCode() {
        // Hashes the same trackId that equals compares, which keeps the two consistent.
        return Objects.hash(adInfo.trackId);
    }

    @Override
    public void registerViewForInteraction(
            final ViewGroup container,
            List<View> clickViews,
            List<View> buttonViews,
            List<View> privacyViews,
            List<View> permissionViews,
            final AdInteractionListener listener
    ) {
        // 设置回调
        if (null != listener) {
            // A null listener keeps any earlier one in the field. The handlers below, however,
            // capture the parameter, so views registered in this call report no clicks in that
            // case.
            this.interactionListener = listener;
        }

        // 注册点击事件
        if (null != clickViews) {
            // Each click view opens the view interaction target when an activity can be found,
            // then notifies the listener either way.
            for (final View t : clickViews) {
                t.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != adInfo
                                && null != adInfo.viewInteractionInfo) {
                            Activity activity = ActivityUtils.findActivity(v.getContext());
                            // 打开落地页
                            if (null != activity) {
                                InteractionRouter.handleInteraction(activity, adInfo.viewInteractionInfo);
                            }
                        }

                        if (null != listener) {
                            listener.onAdClicked(t, FeedAdImpl.this);
                        }
                    }
                });
            }
        }

        if (null != buttonViews) {
            for (final View view : buttonViews) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The button path: interaction type 1 either opens the installed app or
                        // downloads and installs the apk, and any other type opens a landing page.
                        final Activity activity = ActivityUtils.findActivity(v.getContext());
                        if (null != activity
                                && null != adInfo
                                && null != adInfo.btnInteractionInfo) {
                            // action_type = 1: 自动分析 apk/外链
                            if (adInfo.btnInteractionInfo.interactionType == 1) {
                                // 点击上报, 暂时不处理返回值
                                ClickTracker.getInstance().reportClick(adInfo.clickUrl);
                                // 检测下载状态
                                DownloadManager.DownloadState state = downloadManager.getState();
                                // Opens the app only when a download is not in progress and the
                                // package is present; otherwise the download path below runs.
                                if (state != DownloadManager.DownloadState.STARTED  // 未开始下载
                                        && null != adInfo.materialInfo              // apk 信息不为空
                                        && PackageUtils.isAppInstalled(activity, adInfo.materialInfo.packageName)   // 目前已安装
                                ) {
                                    // A failed launch is only logged; the listener still receives
                                    // onInstalled.
                                    boolean opened = PackageUtils.launchApp(activity, adInfo.materialInfo.packageName);
                                    if (null != downloadListener) {
                                        downloadListener.onInstalled();
                                    }
                                    if (!opened) {
                                        TapADLogger.d("Feed广告 打开异常");
                                    }
                                } else {
                                    // 没有安装 apk
                                    // 未安装时, 还需要区分是否使用浮层
                                    if (adInfo.btnInteractionInfo.floatingLayerStyle == 1) {
                                        // 浮层风格, 交给浮层监听处理
                                        if (null != floatingLayerListener) {
                                            // With style 1 nothing downloads here; with no
                                            // floating layer listener the click does nothing
                                            // beyond the click report.
                                            floatingLayerListener.onFloatingLayerRequested(FeedAdImpl.this);
                                        }
                                    } else {
                                        // 直接下载
                                        if (state == DownloadManager.DownloadState.DEFAULT       // 未下载
                                                || state == DownloadManager.DownloadState.ERROR  // 下载失败
                                        ) {
                                            // 未下载(之前未开始下载或下载停止) 和 下载失败状态开始下载
                                            if (null != adInfo.materialInfo) {
                                                // The DEFAULT and ERROR states both restart through
                                                // the retry task, and only when there is material
                                                // info.
                                                downloadManager.execute(new DownloadManager.RetryDownloadTask(adInfo));
                                            }
                                        } else {                               // 正在下载|暂停状态>已经有文件--->安装
                                            // Any other state, such as STARTED or COMPLETE, looks
                                            // for the downloaded file. If it exists, the listener
                                            // hears onDownloadComplete and an install is queued;
                                            // if not, a fresh download starts.
                                            File downloadFile = DownloadFiles.fileFor(activity, adInfo);
                                            if (downloadFile.exists()) {
                                                // execute TaskForInstall
                                                if (null != downloadListener) {
                                                    downloadListener.onDownloadComplete();
                                                }
                                                downloadManager.execute(new DownloadManager.InstallApkTask(adInfo));
                                            } else {
                                                // 开始下载, 预下载可能下载取消了 需要继续
                                                downloadManager.execute(new DownloadManager.StartDownloadTask(adInfo));
                                            }
                                        }
                                    }
                                }
                            } else { // 其他类型: 直接打开落地页
                                // Here the activity is already known to be non-null, because of
                                // the check above.
                                InteractionRouter.handleInteraction(activity, adInfo.btnInteractionInfo);
                            }
                        }

                        if (null != listener) {
                            // Called after every branch, even when no activity was found and
                            // nothing was opened.
                            listener.onAdCreativeClick(view, FeedAdImpl.this);
                        }
                    }
                });
            }
        }
        if (null != privacyViews) {
            for (View view : privacyViews) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Activity activity = ActivityUtils.findActivity(v.getContext());
                        if (null != activity) {
                            // Reached only when the view's context leads to an activity; otherwise
                            // the tap is ignored.
                            InteractionRouter.openPrivacyLink(activity, adInfo.privacyLink);
                        }
                    }
                });
            }
        }
        if (null != permissionViews) {
            for (View view : permissionViews) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Activity activity = ActivityUtils.findActivity(v.getContext());
                        if (null != activity) {
                            // Like the privacy views, a tap does nothing when no activity can be
                            // found.
                            InteractionRouter.showPermissions(activity, adInfo.permissionCollections);
                        }
                    }
                });
            }
        }
        if (null != exposureTracker) {
            // Tracking starts before adContainer is updated, so a getAdView call made during this
            // step still sees the previous container.
            exposureTracker.startTracking(container, this, EXPOSURE_THRESHOLD);
        }

        // Later getAdView calls return the cached video view for this container. Registering again
        // with another container switches the cache key.
        adContainer = container;
    }

    @Override
    public void setDownloadListener(TapAppDownloadListener listener) {
        // A null listener is ignored, so an existing listener can never be cleared this way.
        if (null == listener) {
            return;
        }

        // 检测是否已安装?
        downloadListener = listener;

        // Replays the current download state to the new listener so its UI matches progress that
        // began before it was attached.
        DownloadManager.DownloadState state = downloadManager.getState();

        // An installed app takes precedence over any download state.
        if (downloadManager.isInstalled()) {
            downloadListener.onInstalled();
        } else if (state.equals(DownloadManager.DownloadState.DEFAULT)) {
            // 这里还需要改一下, 未安装到底是初始状态还是暂停/停止状态
            downloadListener.onIdle();
        } else if (state.equals(DownloadManager.DownloadState.ERROR)) {
            downloadListener.onDownloadError();
        } else if (state.equals(DownloadManager.DownloadState.STARTED)) {
            // 更新进度条
            downloadListener.onDownloadStart();
            // The progress is sent right after the start so the listener can resume from where the
            // download already is.
            downloadListener.onUpdateDownloadProgress(downloadManager.getProgress());
        } else if (state.equals(DownloadManager.DownloadState.COMPLETE)) {
            downloadListener.onDownloadComplete();
        }
    }
}
