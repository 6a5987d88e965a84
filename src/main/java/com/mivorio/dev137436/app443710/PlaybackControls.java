/*
 * Reports whether seeking is allowed, from a flag fixed at construction, and forwards seeks to the
 * wrapped MediaPlayer.
 */
package com.mivorio.dev137436.app443710;

import android.media.MediaPlayer;

/**
 * The controls that a player offers for the track it holds. A live stream cannot seek.
 */
public class PlaybackControls {

    public enum Action {
        SEEK_TO
    }

    private final MediaPlayer player;
    private final boolean seekable;

    PlaybackControls(MediaPlayer player, boolean seekable) {
        this.player = player;
        this.seekable = seekable;
    }

    public boolean supports(Action action) {
        switch (action) {
            case SEEK_TO:
                // SEEK_TO is the only action; the default branch answers false for any constant
                // added later.
                return seekable;
            default:
                return false;
        }
    }

    /**
     * Moves the playback position to the given time in ms. Only valid once the player is prepared.
     */
    public void seek(int msec) {
        player.seekTo(msec);
    }
}
