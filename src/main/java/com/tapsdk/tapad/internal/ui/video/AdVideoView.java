/*
 * Plays a feed ad's video in a loop on a TextureView, with a cover image, a fading overlay layout
 * and a sound toggle. surfaceState tracks setup: the constructor creates the player and sets
 * SURFACE_PREPARING, and the texture callback attaches a Surface and sets SURFACE_PREPARED.
 * prepareMedia then moves through MEDIA_PREPARING to MEDIA_PREPARED, and RESET marks media of a
 * replaced ad. bindAd starts the load, retrying on a main-looper handler while the surface is
 * pending. requestPlay and resume start playback, while pause and stopPlayback halt it. The
 * FeedAdRenderer from setSoundConfig supplies the volume and stores changes to it.
 */
package com.tapsdk.tapad.internal.ui.video;

import static com.tapsdk.tapad.internal.ui.video.AdVideoView.PlaybackState.*;
import static com.tapsdk.tapad.internal.ui.video.AdVideoView.PreparationState.*;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.internal.feed.FeedAdImpl;
import com.tapsdk.tapad.internal.feed.render.FeedAdRenderer;
import com.tapsdk.tapad.internal.utils.ActivityUtils;

/**
 * 控制播放流程
 */
public class AdVideoView extends FrameLayout {

    /**
     * The message's obj holds how many surface checks are left, and each check is spaced
     * RETRY_DELAY_MS apart.
     */
    public final static int MSG_PREPARE_SURFACE = 1;     // 等待surface准备好后再准备媒体
    public final static int RETRY_DELAY_MS = 80;

    public enum PreparationState {
        IDLE, SURFACE_PREPARING, SURFACE_PREPARED, RESET, MEDIA_PREPARING, MEDIA_PREPARED,
    }

    public enum PlaybackState {
        DEFAULT, PLAYING, PAUSE
    }

    private volatile PreparationState surfaceState = IDLE;     //当前播放视频的准备状态
    private volatile PlaybackState playbackState = DEFAULT;    //当前播放视频的状态
    private ImageView soundButton;
    private MediaPlayer mediaPlayer = null;
    private FeedAdImpl adData = null;    //当前播放的视频数据 保证当前update时 播放的视频数据一致性
    /**
     * Set by requestPlay and cleared by pause and stopPlayback; onPrepared reads it to decide
     * whether a finished load starts playing.
     */
    private volatile boolean playRequested = false;
    private TextureView textureView;
    private ImageView coverImage;      // 封面
    private Surface surface;
    private FrameLayout coverLayout;
    /**
     * 1 means sound on and 0 means sound off. It is refreshed from soundConfig on load, resume,
     * pause and stop, and flipped by the sound button.
     */
    private volatile int volumeState = 0;
    private FeedAdRenderer soundConfig;

    public AdVideoView(Context context) {
        this(context, null);
    }

    public AdVideoView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdVideoView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_feed_ad_video, this);
        itemView.setId(R.id.feed_ad_video_root);
        try {
            bindViews(itemView);
        } catch (Throwable ignore) {

        }
    }

    private void updateSoundIcon() {
        soundButton.setImageResource(volumeState == 1 ? R.drawable.ic_feed_ad_sound_on : R.drawable.ic_feed_ad_sound_off);
    }

    /**
     * mute and unmute each act only when volumeState matches them, so this is the one call that
     * sets the player to the current state: 0.09 with sound on, 0 with it off.
     */
    private void applySoundState() {
        if (volumeState == 1) {
            unmute();
        } else {
            mute();
        }
    }

    private void mute() {
        if (mediaPlayer != null && volumeState == 0) {
            mediaPlayer.setVolume(0, 0);
        }
    }

    private void bindViews(View itemView) {

        textureView = itemView.findViewById(R.id.feed_ad_video_texture);
        coverImage = itemView.findViewById(R.id.feed_ad_video_cover);
        coverLayout = itemView.findViewById(R.id.feed_ad_video_cover_layout);
        coverLayout.setAlpha(0f);
        soundButton = itemView.findViewById(R.id.feed_ad_video_sound);
        soundButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips between 0 and 1 and writes the choice back to the renderer before applying
                // volume and icon; soundConfig must already be set.
                if (volumeState == 0) {
                    volumeState = 1;
                } else {
                    volumeState = 0;
                }
                soundConfig.setSoundOn(volumeState == 1);
                applySoundState();
                updateSoundIcon();
            }
        });
        initSurface();
    }

    private void initSurface() {
        // A repeat call while a surface is still pending would otherwise create a second
        // MediaPlayer.
        if (surfaceState.equals(SURFACE_PREPARING)) {
            return;
        }
        mediaPlayer = new MediaPlayer();
        surfaceState = SURFACE_PREPARING;         // 创建surface准备状态
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
                // A re-created texture gets a fresh Surface, and the previous one is released
                // first.
                if (AdVideoView.this.surface != null) {
                    AdVideoView.this.surface.release();
                }
                AdVideoView.this.surface = new Surface(surface);
                // After release() the player is null, so state is not advanced. If the texture
                // arrives again after media was prepared, state drops back to SURFACE_PREPARED and
                // the next resume prepares the media again.
                if (mediaPlayer != null) {
                    mediaPlayer.setSurface(AdVideoView.this.surface);
                    surfaceState = SURFACE_PREPARED;
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
                // Returning true lets TextureView release the SurfaceTexture.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {

            }
        });
    }

    private void unmute() {
        if (mediaPlayer != null && volumeState == 1) {
            mediaPlayer.setVolume(0.09f, 0.09f);
        }
    }

    /**
     * Acts only on a prepared, playing video, and shows the overlay at full opacity before fading
     * it out over 380 ms.
     */
    private void pauseIfPlaying() {
        // 当前播放视频处于 媒体准备好的状态即可暂停
        if (surfaceState.equals(MEDIA_PREPARED) && playbackState.equals(PLAYING)) {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                coverLayout.setAlpha(1);
                coverLayout.animate().alpha(0f).setDuration(380).setListener(null);
                mediaPlayer.pause();
                playbackState = PAUSE;
            }
        }
    }

    /**
     * Returns at once if media is already preparing or prepared, so one player is never reset
     * mid-preparation. Any failure is swallowed and sets surfaceState back to SURFACE_PREPARED, so
     * a later resume prepares again.
     */
    private void prepareMedia() {
        if (surfaceState.equals(MEDIA_PREPARING) || surfaceState.equals(MEDIA_PREPARED)) {
            return;
        }
        try {
            surfaceState = MEDIA_PREPARING;
            // reset returns the player to idle, which setDataSource needs whether it held the
            // previous ad's video or a failed load. playbackState goes back to DEFAULT so
            // playIfReady can start the new media.
            mediaPlayer.reset();
            playbackState = DEFAULT;

            Activity activity = ActivityUtils.findActivity(getContext());

            // Volume is read again on each load, and a null soundConfig throws here and is caught
            // below.
            volumeState = soundConfig.getVolumeState();
            mediaPlayer.setDataSource(activity, Uri.parse(adData.getAdInfo().materialInfo.videoInfo.videoUrl));
            mediaPlayer.prepareAsync();
            mediaPlayer.setLooping(true);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    surfaceState = MEDIA_PREPARED;
                    // Starts only if requestPlay asked for playback and no pause or stopPlayback
                    // cleared it since; otherwise the media waits, prepared, until resume.
                    if (playRequested) {
                        playIfReady();
                        applySoundState();
                    }
                }
            });

            mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    if (mp != null) {
                        if (mp.getVideoWidth() > 0 && mp.getVideoHeight() > 0) {
                            mp.getVideoWidth();
                            mp.getVideoHeight();
                        }
                    }
                }
            });

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Dropping to SURFACE_PREPARED makes the next resume reload through
                    // prepareMedia, and returning false leaves the error marked unhandled.
                    surfaceState = SURFACE_PREPARED;
                    stopPlayback();
                    return false;
                }
            });

        } catch (Throwable ignore) {
            surfaceState = SURFACE_PREPARED;
        }
    }

    /**
     * Starts from DEFAULT or PAUSE once media is prepared, fading the overlay from 0 to 1 over 380
     * ms; a player that is already playing is left alone.
     */
    private void playIfReady() {
        if (surfaceState.equals(MEDIA_PREPARED) && (playbackState.equals(DEFAULT) || playbackState.equals(PAUSE))) {
            if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                coverLayout.setAlpha(0.f);
                coverLayout.animate().alpha(1f).setDuration(380).setListener(null);
                mediaPlayer.start();
                playbackState = PLAYING;
            }
        }
    }

    /**
     * Does the same steps as pause and also clears preChecked, so the next requestPlay only arms
     * playback. It runs on detach and on player errors, and any failure, such as a missing
     * soundConfig, is swallowed.
     */
    public void stopPlayback() {
        try {
            volumeState = soundConfig.getVolumeState();
            if (soundButton != null) {
                updateSoundIcon();
            }
            applySoundState();
            pauseIfPlaying();
            mute();
            playRequested = false;
            if (soundButton != null) soundButton.setVisibility(View.GONE);
            preChecked = false;
        } catch (Throwable ignore) {

        }
    }

    /**
     * The cover loads on every call, but the video reloads only when its URL changes, so rebinding
     * the same ad keeps the prepared player and its position.
     */
    public void bindAd(FeedAdImpl ad) {

        if (coverImage != null && ad != null) {
            // Posted so the load runs on the view's UI thread. A destroyed activity is skipped
            // because Glide refuses loads for one.
            coverImage.post(new Runnable() {
                @Override
                public void run() {
                    Activity activity = ActivityUtils.findActivity(getContext());
                    if (activity != null && !activity.isDestroyed()) {
                        //视频封面 同视频索引一致
                        Glide.with(activity).load(ad.getImageInfoList().get(0).imageUrl).into(coverImage);
                    }
                }
            });
        }

        // Example: the first bind has adData null and always loads, while a later bind with the
        // same videoUrl skips the whole reload.
        if (this.adData == null || ad == null || !this.adData.getAdInfo().materialInfo.videoInfo.videoUrl.equals(ad.getAdInfo().materialInfo.videoInfo.videoUrl)) {
            // 因为必须要ad的播放地址和当前播放地址一致
            this.adData = ad;
            // Media of the previous ad is dropped, so prepareMedia loads the new video.
            if (surfaceState == MEDIA_PREPARING || surfaceState == MEDIA_PREPARED) {
                surfaceState = RESET;
            }

            // While the texture has not yet delivered its surface, the handler checks up to three
            // times. In every other state, including RESET, prepareMedia runs now.
            if (surfaceState == SURFACE_PREPARING) {
                Message message = Message.obtain();
                message.what = MSG_PREPARE_SURFACE;
                message.obj = 3;   //次数
                handler.sendMessageDelayed(message, RETRY_DELAY_MS);
            } else {
                prepareMedia();
            }
        }
    }

    /**
     * Runs on the main looper. Each check either prepares media once the surface is ready or
     * reposts with one fewer attempt: obj 3 gives checks at 80, 160 and 240 ms, and then it stops
     * at 0. After that only resume prepares the media.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_PREPARE_SURFACE) {
                if (surfaceState.equals(SURFACE_PREPARED)) {
                    prepareMedia();
                } else {
                    int retry = (int) msg.obj;
                    retry = retry - 1;
                    if (retry > 0) {
                        Message ms = Message.obtain();
                        ms.what = MSG_PREPARE_SURFACE;
                        ms.obj = retry;
                        handler.sendMessageDelayed(ms, RETRY_DELAY_MS);
                    }
                }
            }
        }
    };

    /**
     * Set by the first requestPlay and cleared by stopPlayback. While it is false, requestPlay
     * only arms playback instead of resuming.
     */
    private volatile boolean preChecked = false;

    public boolean getPreChecked() {
        return preChecked;
    }

    /**
     * Must be set before the sound button, pause, resume or a media load is used, because each of
     * them reads or writes the volume through it.
     */
    public void setSoundConfig(FeedAdRenderer soundConfig) {
        this.soundConfig = soundConfig;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopPlayback();
    }

    // 在显示播放的时候
    public void requestPlay() {
        playRequested = true;
        if (!preChecked) {
            preChecked = true;
        } else {
            resume();
        }
    }

    /**
     * The surface is released only while a player still exists. Afterwards mediaPlayer is null, so
     * playIfReady, pauseIfPlaying and the volume helpers do nothing.
     */
    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            if (surface != null) surface.release();
            surface = null;
        }
    }

    /**
     * From MEDIA_PREPARED it plays and applies volume, and from SURFACE_PREPARED it drops pending
     * retries and loads now. In other states it only refreshes the icon, and a load in progress
     * starts through onPrepared if playRequested is still set.
     */
    public void resume() {
        try {
            volumeState = soundConfig.getVolumeState();
            updateSoundIcon();
            if (surfaceState.equals(MEDIA_PREPARED)) {
                playIfReady();
                applySoundState();
            } else if (surfaceState.equals(SURFACE_PREPARED)) {
                handler.removeMessages(MSG_PREPARE_SURFACE);
                prepareMedia();
            }
            soundButton.setVisibility(View.VISIBLE);
        } catch (Throwable ignore) {

        }
    }

    /**
     * Like stopPlayback but keeps preChecked, so the next requestPlay resumes at once. It has no
     * try, so a missing soundConfig throws to the caller.
     */
    public void pause() {
        volumeState = soundConfig.getVolumeState();
        updateSoundIcon();
        applySoundState();
        pauseIfPlaying();
        mute();
        playRequested = false;
        soundButton.setVisibility(View.GONE);
    }


}
