/*
 * Tests a feed ad built from the ads that AdInfoLoader fetches for space 1001 from the local test
 * server. It checks the getters and equality, what each role of a registered view opens when
 * clicked, the apk download with its listener callbacks, and launching or handing off when the app
 * is or is not installed. Every listener, and the floating-layer callback given to each
 * FeedAdImpl, appends a label to one events list, so each test asserts the order of calls as a
 * list of strings. JUnit builds a new instance per test, so the list, cache and renderer start
 * fresh each time, and @Before supplies a new activity and ad list.
 */
package com.tapsdk.tapad.internal.feed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.AdServerTestBase;
import com.tapsdk.tapad.TapAppDownloadListener;
import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.adcache.AdInfoLoader;
import com.tapsdk.tapad.adcache.UninstalledAdStore;
import com.tapsdk.tapad.internal.AdType;
import com.tapsdk.tapad.internal.feed.render.FeedAdRenderer;
import com.tapsdk.tapad.internal.ui.video.AdVideoView;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class FeedAdImplTest extends AdServerTestBase {
    private Activity activity;
    private List<AdInfo> ads;
    /**
     * Copy-on-write, so the contains and stream checks in wait conditions iterate over a snapshot
     * even if a callback appends at the same moment.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * One map shared by every FeedAdImpl this test builds through the feedAd helper.
     */
    private final HashMap<ViewGroup, AdVideoView> viewCache = new HashMap<>();
    private final FeedAdRenderer renderer = new FeedAdRenderer();

    /**
     * A click on a click-role view records "clicked", and a click on a button-role view records
     * "creative", as the tests below show.
     */
    private final TapFeedAd.AdInteractionListener interactionListener = new TapFeedAd.AdInteractionListener() {
        @Override
        public void onAdClicked(View view, TapFeedAd ad) {
            events.add("clicked");
        }

        @Override
        public void onAdCreativeClick(View view, TapFeedAd ad) {
            events.add("creative");
        }
    };

    /**
     * Each callback appends one label, and progress appends its value, so a test can look for
     * "progress 100" in particular.
     */
    private final TapAppDownloadListener downloadListener = new TapAppDownloadListener() {
        public void onIdle() {
            events.add("idle");
        }

        public void onDownloadStart() {
            events.add("start");
        }

        public void onUpdateDownloadProgress(int progress) {
            events.add("progress " + progress);
        }

        public void onDownloadComplete() {
            events.add("complete");
        }

        public void onDownloadError() {
            events.add("error");
        }

        public void onInstalled() {
            events.add("installed");
        }
    };

    @Before
    public void loadAds() {
        // setup() takes the activity through create, start and resume, so it can host content
        // views, and its shadow records the intents it starts.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Blocks for the first list emitted for space 1001; the tests use indexes 0 and 1, so at
        // least two ads must come back.
        ads = new AdInfoLoader(app).requestAds(request(1001, null), config, AdType.NativeFeedAd).blockingFirst();
    }

    /**
     * The floating-layer callback records "floating " plus the ad's title, which lets a test tell
     * which ad was handed over.
     */
    private FeedAdImpl feedAd(AdInfo ad) {
        return new FeedAdImpl(ad, new WeakReference<>(activity), null, viewCache, renderer,
                floatingAd -> events.add("floating " + floatingAd.getTitle()));
    }

    /**
     * Puts the one view into exactly one of the four lists by kind and passes null for the rest.
     * For example, "button" fills only the third argument. Each call replaces the activity's
     * content with a new container, and the view is returned so the caller can click it.
     */
    private View register(FeedAdImpl feedAd, String kind) {
        View view = new View(activity);
        List<View> views = Collections.singletonList(view);
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        feedAd.registerViewForInteraction(container, kind.equals("click") ? views : null, kind.equals("button") ? views : null,
                kind.equals("privacy") ? views : null, kind.equals("permission") ? views : null, interactionListener);
        return view;
    }

    @Test
    public void gettersGiveTheAdValues() {
        FeedAdImpl feedAd = feedAd(ads.get(0));

        assertEquals("Sample Game", feedAd.getTitle());
        assertEquals("A puzzle game with daily levels.", feedAd.getDescription());
        assertEquals(server.baseUrl() + "/files/icon.png", feedAd.getIconUrl());
        assertEquals(server.baseUrl() + "/files/cover.png", feedAd.getImageInfoList().get(0).imageUrl);
        assertEquals(3, feedAd.getImageMode());
        assertEquals("home", feedAd.getMediaExtraInfo().get("slot"));
        assertEquals(4.5, feedAd.getScore(), 0);
        assertEquals("Sample Game", feedAd.getComplianceInfo().getAppName());
        assertEquals("2.3.0", feedAd.getComplianceInfo().getAppVersion());
        assertEquals("Sample Games Ltd.", feedAd.getComplianceInfo().getDeveloperName());
        // Two FeedAdImpl objects built on the same AdInfo must be equal and hash alike, while
        // different AdInfo objects give unequal ads.
        assertEquals(feedAd, feedAd(ads.get(0)));
        assertEquals(feedAd.hashCode(), feedAd(ads.get(0)).hashCode());
        assertNotEquals(feedAd, feedAd(ads.get(1)));
        // Before registerViewForInteraction the ad view is not an AdVideoView, though
        // AdVideoViewTest gets one for this same ad after registering.
        assertFalse(feedAd.getAdView() instanceof AdVideoView);

        // With no material info, the getters give empty strings and an empty image list rather
        // than failing.
        ads.get(1).materialInfo = null;
        FeedAdImpl bare = feedAd(ads.get(1));
        assertEquals("", bare.getTitle());
        assertEquals("", bare.getComplianceInfo().getAppName());
        assertTrue(bare.getImageInfoList().isEmpty());
    }

    @Test
    public void clickPrivacyAndPermissionViewsOpenWhatTheAdLinks() {
        FeedAdImpl feedAd = feedAd(ads.get(0));

        // A click-role view opens the landing URL with ACTION_VIEW and fires only onAdClicked.
        register(feedAd, "click").performClick();
        // getNextStartedActivity removes the intent it returns, so the later checks see only
        // intents started after this one.
        Intent landing = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, landing.getAction());
        assertEquals(Uri.parse(server.baseUrl() + "/landing/sample-game"), landing.getData());
        assertEquals(Arrays.asList("clicked"), events);

        register(feedAd, "privacy").performClick();
        assertEquals(Uri.parse(server.baseUrl() + "/privacy/sample-game"), shadowOf(activity).getNextStartedActivity().getData());

        register(feedAd, "permission").performClick();
        // A permission-role click opens no activity; it shows a dialog whose list holds "Storage"
        // at index 1.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Storage", dialog.getListView().getAdapter().getItem(1));
    }

    @Test
    public void buttonDownloadsTheApkWithProgressAndOpensTheInstaller() throws Exception {
        FeedAdImpl feedAd = feedAd(ads.get(0));
        // Setting the listener reports the current state at once, which is "idle" here because
        // nothing has been downloaded yet.
        feedAd.setDownloadListener(downloadListener);

        register(feedAd, "button").performClick();
        // The download runs off the test thread, so the test waits both for "complete" and for
        // UninstalledAdStore to hold a record.
        idleUntil(() -> events.contains("complete") && UninstalledAdStore.get() != null);

        assertEquals(Arrays.asList("idle", "creative", "start"), events.subList(0, 3));
        // Progress must be reported more than once and must reach 100.
        assertTrue(events.stream().filter(e -> e.startsWith("progress")).count() > 1 && events.contains("progress 100"));
        // The saved apk must have exactly this many bytes.
        assertEquals(98304, new java.io.File(UninstalledAdStore.get().apkPath).length());
        // The installer is started from the application context, not the activity, so the app's
        // shadow is polled.
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        events.clear();
        // Setting the listener again after the download reports only "complete", with no "idle"
        // and no replayed progress.
        feedAd.setDownloadListener(downloadListener);
        assertEquals(Arrays.asList("complete"), events);
        // The button click must also have posted to the ad's click tracking path.
        assertNotNull(server.lastBody("/click/track-feed-1"));
    }

    @Test
    public void buttonLaunchesAnInstalledAppOrHandsOverToTheFloatingLayer() throws Exception {
        // Registering a launcher activity lets a launch intent resolve for the installed package.
        installPackage("com.example.samplegame", 0);
        addLauncherActivity("com.example.samplegame");
        FeedAdImpl installed = feedAd(ads.get(0));
        installed.setDownloadListener(downloadListener);
        register(installed, "button").performClick();

        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.samplegame", launch.getComponent().getPackageName());
        assertEquals(Arrays.asList("idle", "installed", "creative"), events);

        events.clear();
        // Ad 1's app is not installed, so its button click calls the floating callback and then
        // records "creative", with no "start".
        register(feedAd(ads.get(1)), "button").performClick();
        assertEquals(Arrays.asList("floating Other Game", "creative"), events);
    }

    @Test
    public void installedPackageIsReportedUntilReleased() throws Exception {
        FeedAdImpl feedAd = feedAd(ads.get(0));
        feedAd.setDownloadListener(downloadListener);
        installPackage("com.example.samplegame", 0);
        addLauncherActivity("com.example.samplegame");
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.samplegame"));

        // The package-added broadcast makes a registered ad report "installed".
        app.sendBroadcast(added);
        idleUntil(() -> events.contains("installed"));
        assertEquals(Arrays.asList("idle", "installed"), events);

        feedAd.release();
        app.sendBroadcast(added);
        // The sleep and the main-looper idle give a late delivery time to arrive, so the unchanged
        // list shows that release stopped the reports.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("idle", "installed"), events);
    }
}
