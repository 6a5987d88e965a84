/*
 * Drives audio playback from intents. onStartCommand maps each action string to a playback call on
 * the AudioService base class, and clients can also bind through ServiceBinder. The service asks
 * for transient audio focus and ignores the base class's track, metadata and lifecycle callbacks.
 * A play request that arrives while audio is already playing restarts from the beginning.
 */
package com.mivorio.dev137436.app443710;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    @Override
    final int getType() { return 1; }

    @Override
    final int getFocusGain() { return AudioManager.AUDIOFOCUS_GAIN_TRANSIENT; }

    @Override
    protected final void onTrackTime(String track, long time) {}

    @Override
    protected final void onMetadata(String metadata) {}

    @Override
    protected final void onReady() {}

    @Override
    protected final void onComplete() {}

    @Override
    protected final void onError() {}

    @Override
    public final String getPlayAction() { return "com.mivorio.dev137436.app443710.soundboard.action.PLAY"; }

    @Override
    public final String getPauseAction() { return "com.mivorio.dev137436.app443710.soundboard.action.PAUSE"; }

    @Override
    public final String getStopAction() { return "com.mivorio.dev137436.app443710.soundboard.action.STOP"; }

    @Override
    public final String getSkipAction() { return "com.mivorio.dev137436.app443710.soundboard.action.SKIP"; }

    @Override
    public final String getRewindAction() { return "com.mivorio.dev137436.app443710.soundboard.action.REWIND"; }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    protected final void onReset() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an action that matches none of the branches, leaves playback
        // unchanged.
        if (intent != null) {
            final String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                playFromIntent(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if ("com.mivorio.dev137436.app443710.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.mivorio.dev137436.app443710.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev137436.app443710.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY keeps the system from recreating the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The media player is done preparing.
        setState(AudioService.PlayerState.Playing);
        // Example: a title of Bell yields "Bell (x)", where x is the localized playing string.
        setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        showNotification();
    }

    @Override
    final void playFromIntent(Intent intent) {
        // Seeking to 0 first makes a repeated play restart the clip; if the playback can't seek,
        // only the base class's play handling runs.
        if (state == AudioService.PlayerState.Playing && playback != null && playback.supports(PlaybackControls.Action.SEEK_TO)) {
            // already playing: restart from the beginning
            playback.seek(0);
        }
        super.playFromIntent(intent);
    }

    @Override
    final void updateAudioFocus() {
        // Focus is requested only when not already held, and the state becomes Focused only if the
        // request succeeds, so a failed request is tried again on the next call.
        if (focusState != AudioService.AudioFocus.Focused && focus != null) {
            if (focus.request(AudioManager.STREAM_MUSIC)) {
                focusState = AudioService.AudioFocus.Focused;
            }
        }
    }
}
