package com.tapsdk.tapad.internal.feed.render;

/**
 * Holds the sound choice shared by all feed video views.
 */
public class FeedAdRenderer {

    /**
     * Starts muted; volatile so a change is seen on every view's thread.
     */
    private volatile boolean soundOn = false;

    public void setSoundOn(boolean soundOn) {
        this.soundOn = soundOn;
    }

    /**
     * 1 for sound on, 0 for off.
     */
    public int getVolumeState() {
        return soundOn ? 1 : 0;
    }
}
