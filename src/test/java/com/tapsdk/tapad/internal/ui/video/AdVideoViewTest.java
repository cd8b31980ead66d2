/*
 * Tests the AdVideoView that a registered FeedAdImpl for ad 0 gives: cover, load, play, pause, the
 * sound toggle, waiting for the surface, rebinding, and reloading on resume. Robolectric's
 * ShadowMediaPlayer loads only URLs registered with addMediaInfo, so @Before registers the ad's
 * video, and a URL left unregistered stays IDLE. The tests read the view's private player by
 * reflection, fire the TextureView listener by hand, and step the paused main looper by fixed
 * times to run the view's delayed work.
 */
package com.tapsdk.tapad.internal.ui.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tapsdk.tapad.AdServerTestBase;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.adcache.AdInfoLoader;
import com.tapsdk.tapad.internal.AdType;
import com.tapsdk.tapad.internal.feed.FeedAdImpl;
import com.tapsdk.tapad.internal.feed.render.FeedAdRenderer;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class AdVideoViewTest extends AdServerTestBase {
    private Activity activity;
    private AdInfo ad;
    /**
     * One renderer for all ads in a test, so the sound test can read the shared volume choice from
     * it.
     */
    private final FeedAdRenderer renderer = new FeedAdRenderer();

    @Before
    public void loadAd() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ad = new AdInfoLoader(app).requestAds(request(1001, null), config, AdType.NativeFeedAd).blockingFirst().get(0);
        // Media info of 5000 ms duration with no preparation delay, so preparing finishes as soon
        // as the looper runs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ad.materialInfo.videoInfo.videoUrl), new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    /**
     * Registers with no views and no listener, then casts getAdView, which is only valid for an ad
     * with a video. The view is added to the container so that it is attached.
     */
    private AdVideoView videoView() {
        FeedAdImpl feedAd = new FeedAdImpl(ad, new WeakReference<>(activity), null, new HashMap<>(), renderer, null);
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        feedAd.registerViewForInteraction(container, null, null, null, null, null);
        AdVideoView view = (AdVideoView) feedAd.getAdView();
        container.addView(view);
        return view;
    }

    /**
     * Robolectric never creates a surface, so the test calls the listener directly with a 320 by
     * 180 texture.
     */
    private static void surfaceAvailable(AdVideoView view) {
        TextureView texture = view.findViewById(R.id.feed_ad_video_texture);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
    }

    /**
     * Reads the private field named "mediaPlayer", so renaming that field breaks every test here.
     */
    private static ShadowMediaPlayer player(AdVideoView view) throws Exception {
        Field field = AdVideoView.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return Shadow.extract((MediaPlayer) field.get(view));
    }

    /**
     * Advances the main looper's clock by this much and runs every task that falls due.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void videoViewShowsTheCoverAndPlaysTheAdVideo() throws Exception {
        AdVideoView view = videoView();
        ImageView cover = view.findViewById(R.id.feed_ad_video_cover);
        ImageView sound = view.findViewById(R.id.feed_ad_video_sound);
        surfaceAvailable(view);
        // 80 ms after the surface arrives, the player holds the ad's video URL and is PREPARED,
        // and the cover image loads separately.
        idleFor(80);
        assertEquals(DataSource.toDataSource(ad.materialInfo.videoInfo.videoUrl), player(view).getDataSource());
        assertEquals(ShadowMediaPlayer.State.PREPARED, player(view).getState());
        idleUntil(() -> cover.getDrawable() != null);
        assertNotNull(cover.getDrawable());
        // The first requestPlay leaves the player idle; only the second starts it and shows the
        // sound button.
        view.requestPlay();
        assertFalse(player(view).isReallyPlaying());
        view.requestPlay();
        assertEquals(ShadowMediaPlayer.State.STARTED, player(view).getState());
        assertEquals(View.VISIBLE, sound.getVisibility());

        view.pause();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player(view).getState());
        assertEquals(View.GONE, sound.getVisibility());
        // Resuming and then stopping leaves the player PAUSED with the sound button hidden.
        view.resume();
        view.stopPlayback();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player(view).getState());
        assertEquals(View.GONE, sound.getVisibility());
    }

    @Test
    public void soundButtonTogglesIconVolumeAndTheSharedChoice() throws Exception {
        AdVideoView view = videoView();
        ImageView sound = view.findViewById(R.id.feed_ad_video_sound);
        surfaceAvailable(view);
        idleFor(80);
        view.requestPlay();
        view.requestPlay();

        // The first click turns sound on: the renderer's state becomes 1, the sound-on icon shows,
        // and the left volume is 0.09. The second click returns all three to 0 and off.
        sound.performClick();
        assertEquals(1, renderer.getVolumeState());
        assertEquals(R.drawable.ic_feed_ad_sound_on, shadowOf(sound.getDrawable()).getCreatedFromResId());
        assertEquals(0.09f, player(view).getLeftVolume(), 1e-6);

        sound.performClick();
        assertEquals(0, renderer.getVolumeState());
        assertEquals(R.drawable.ic_feed_ad_sound_off, shadowOf(sound.getDrawable()).getCreatedFromResId());
        assertEquals(0f, player(view).getLeftVolume(), 1e-6);
    }

    @Test
    public void mediaWaitsForTheSurfaceThreeTimesThenUntilResume() throws Exception {
        // A surface arriving after 80 ms still gets the video prepared.
        AdVideoView late = videoView();
        idleFor(80);
        surfaceAvailable(late);
        idleFor(80);
        assertEquals(ShadowMediaPlayer.State.PREPARED, player(late).getState());

        // A surface arriving only after 300 ms does not; the player stays IDLE until resume
        // prepares it.
        AdVideoView never = videoView();
        idleFor(300);
        surfaceAvailable(never);
        idleFor(300);
        assertEquals(ShadowMediaPlayer.State.IDLE, player(never).getState());
        never.resume();
        idleFor(10);
        assertEquals(ShadowMediaPlayer.State.PREPARED, player(never).getState());
        TextureView texture = never.findViewById(R.id.feed_ad_video_texture);
        // Returning true tells the TextureView that it may release the SurfaceTexture itself.
        assertTrue(texture.getSurfaceTextureListener().onSurfaceTextureDestroyed(new SurfaceTexture(0)));
    }

    @Test
    public void bindingAnotherAdPlaysItsVideoAndNoAdLeavesTheView() throws Exception {
        AdVideoView view = videoView();
        surfaceAvailable(view);
        idleFor(80);
        view.requestPlay();
        view.requestPlay();
        AdInfo other = new AdInfoLoader(app).requestAds(request(1001, null), config, AdType.NativeFeedAd).blockingFirst().get(1);
        // The second ad is given its own video URL and media info, so a switch of source shows in
        // the player.
        other.materialInfo.videoInfo.videoUrl = server.baseUrl() + "/files/other.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(other.materialInfo.videoInfo.videoUrl), new ShadowMediaPlayer.MediaInfo(5000, 0));

        // Binding another ad to a playing view loads that ad's URL and is STARTED 10 ms later.
        view.bindAd(new FeedAdImpl(other, new WeakReference<>(activity), null, new HashMap<>(), renderer, null));
        idleFor(10);

        assertEquals(DataSource.toDataSource(other.materialInfo.videoInfo.videoUrl), player(view).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player(view).getState());
        // Binding null is only checked not to throw.
        view.bindAd(null);
        idleFor(10);
    }

    @Test
    public void aVideoThatFailedToLoadLoadsOnResume() throws Exception {
        // This URL has no media info yet, so loading fails and the player stays IDLE.
        String later = server.baseUrl() + "/files/later.mp4";
        ad.materialInfo.videoInfo.videoUrl = later;
        AdVideoView view = videoView();
        surfaceAvailable(view);
        idleFor(80);
        assertEquals(ShadowMediaPlayer.State.IDLE, player(view).getState());

        // Once the URL is registered, resume retries the load and the player reaches PREPARED.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(later), new ShadowMediaPlayer.MediaInfo(5000, 0));
        view.resume();
        idleFor(10);
        assertEquals(ShadowMediaPlayer.State.PREPARED, player(view).getState());
    }
}
