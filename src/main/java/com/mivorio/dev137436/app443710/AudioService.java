/*
 * Plays audio tracks as an Android service with a single MediaPlayer. Commands arrive as intents
 * in onStartCommand or as direct calls from bound clients, and each one moves the player through
 * PlayerState. play() builds a fresh player and prepares it asynchronously; onPrepared starts it
 * unless a pause came first, and on completion the playlist is asked for the next track before the
 * player stops. setState is the one place the state changes: it starts or pauses the player,
 * copies the state into the shared playlist, runs the once-a-second position ticker, takes or
 * gives up audio focus and broadcasts the change. Focus changes come back through FocusRequest and
 * can pause, resume or duck playback.
 */
package com.mivorio.dev137436.app443710;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a playlist, or a single url, on a MediaPlayer. Clients bind to it for its
 * state and send it the get…Action() intents; it reports back by broadcast. The playlist is the
 * client's own object, so both share its current index, modes and player state.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared. Paused can also be entered from
     * Preparing, and then the prepared track does not start.
     */
    public enum PlayerState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /**
     * Kept in focusState. Only Focused stops updateAudioFocus from asking again, and only Focused
     * while Stopped makes it give the focus up.
     */
    public enum AudioFocus {
        NoFocusNoDuck,
        NoFocusCanDuck,
        Focused
    }

    /**
     * Extra keys shared with clients: TRACK_INDEX picks a playlist entry, PLAYER_TYPE is read on
     * bind and on play and is echoed in state broadcasts, and CURRENT_ITEM carries an AudioItem in
     * broadcasts and in playIfPaused.
     */
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev137436.app443710.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev137436.app443710.extra.PLAYER_TYPE";
    private static final String EXTRA_CURRENT_ITEM = "com.mivorio.dev137436.app443710.extra.CURRENT_ITEM";
    private static final String NOTIFICATION_CHANNEL = "com.mivorio.dev137436.app443710.playback";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Volume for both channels while another app ducks this one; a focus gain sets it back to 1.0.
     */
    private static final float DUCK_VOLUME = 0.1f;

    /**
     * The player type that clients ask for (the PLAYER_TYPE extra). It is sent back with every
     * state change.
     */
    public int requestedType;

    /**
     * Assigned only in setState, which keeps the player, playlist, ticker, focus and broadcasts in
     * step; assigning it anywhere else would skip all of that.
     */
    PlayerState state = PlayerState.Stopped;
    /**
     * Rebuilt for each new player and set to null by releasePlayer, so rewind must check it.
     */
    PlaybackControls playback;
    AudioFocus focusState = AudioFocus.NoFocusNoDuck;
    /**
     * Created in onCreate because FocusRequest's field initializer calls getSystemService, which
     * needs the service's context.
     */
    FocusRequest focus;

    /**
     * Only one player exists at a time: each play() releases the old one first, and the field is
     * null once stopped.
     */
    private MediaPlayer player;
    /** True once the current player has finished preparing. */
    private boolean prepared;
    /**
     * The same object the client holds, so setState's write of playerState and the playlist's
     * index moves are seen on both sides.
     */
    private Playlist playlist;
    private AudioItem currentItem;
    private boolean autoPlay;
    /** Set when a transient focus loss paused playback, so that regaining focus resumes it. */
    private boolean resumeOnFocusGain;
    /**
     * Set in onPrepared just before the notification is shown; resume() shows it again with the
     * last text.
     */
    private String notificationText = "";
    /**
     * Created with the looper of the thread that builds the service, so the ticker's callbacks run
     * on that thread.
     */
    private final Handler handler = new Handler();

    // Reports the position every second while playing.
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            // Once the state leaves Playing the ticker stops re-posting itself; setState also
            // removes it and posts it again, so only one chain runs.
            if (state == PlayerState.Playing && player != null && currentItem != null) {
                onTrackTime(currentItem.uri, player.getCurrentPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // onComplete may call play(), which replaces player; mp then no longer equals player,
            // and the new track is not stopped below.
            onComplete();
            // Nothing followed the finished track, so the player stops.
            if (mp == player) {
                stop();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // fail() stops and broadcasts the error. Returning true marks the error as handled, so
            // MediaPlayer does not also call the completion listener.
            fail();
            return true;
        }
    };

    /**
     * Holds and gives up the audio focus, and follows its changes: a transient loss pauses until
     * the focus returns, a loss that allows ducking lowers the volume.
     */
    final class FocusRequest implements AudioManager.OnAudioFocusChangeListener {
        /**
         * Null when the system has no audio service; request and abandon then return false.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        boolean request(int streamType) {
            // True only when the focus is granted; the kind of gain comes from getFocusGain().
            return audioManager != null
                    && audioManager.requestAudioFocus(this, streamType, getFocusGain()) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandon() {
            return audioManager != null
                    && audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    // Full volume comes back, but playback resumes only when a transient loss
                    // paused it; the flag is cleared so a later gain does not undo a pause the
                    // user made.
                    focusState = AudioFocus.Focused;
                    if (player != null)
                        player.setVolume(1.0f, 1.0f);
                    if (resumeOnFocusGain && state == PlayerState.Paused)
                        resume();
                    resumeOnFocusGain = false;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    focusState = AudioFocus.NoFocusCanDuck;
                    if (player != null)
                        player.setVolume(DUCK_VOLUME, DUCK_VOLUME);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    focusState = AudioFocus.NoFocusNoDuck;
                    if (state == PlayerState.Playing)
                        pause(false);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    focusState = AudioFocus.NoFocusNoDuck;
                    // pause(true) clears resumeOnFocusGain, so a later gain leaves the player
                    // paused.
                    pause(true);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        focus = new FocusRequest();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Without the extra the type from an earlier bind or play is kept.
        requestedType = intent.getIntExtra(EXTRA_PLAYER_TYPE, requestedType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent (a restart by the system) does nothing, and so do unknown actions.
        if (intent != null) {
            final String action = intent.getAction();
            // A null action makes equals() false everywhere, so it falls through like an unknown
            // one.
            if (getPlayAction().equals(action)) {
                playFromIntent(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getPrevAction().equals(action)) {
                previous();
            } else if (getNextAction().equals(action)) {
                next();
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        // The system does not recreate the service on its own after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The ticker is stopped before the player is released, so it never reads a released
        // player.
        handler.removeCallbacks(positionTicker);
        releasePlayer();
        hideNotification();
        if (focus != null)
            focus.abandon();
        super.onDestroy();
    }

    /**
     * onStartCommand compares incoming actions with these methods, so a client must build its
     * intents from them too.
     */
    public String getPlayAction() { return "com.mivorio.dev137436.app443710.audio.action.PLAY"; }

    public String getPauseAction() { return "com.mivorio.dev137436.app443710.audio.action.PAUSE"; }

    public String getStopAction() { return "com.mivorio.dev137436.app443710.audio.action.STOP"; }

    public String getPrevAction() { return "com.mivorio.dev137436.app443710.audio.action.PREV"; }

    public String getNextAction() { return "com.mivorio.dev137436.app443710.audio.action.NEXT"; }

    public String getSkipAction() { return "com.mivorio.dev137436.app443710.audio.action.SKIP"; }

    public String getRewindAction() { return "com.mivorio.dev137436.app443710.audio.action.REWIND"; }

    /**
     * The player type sent with each state change.
     */
    int getType() { return requestedType; }

    /**
     * The audio focus that playback asks for (an AudioManager.AUDIOFOCUS_GAIN… value).
     */
    int getFocusGain() { return AudioManager.AUDIOFOCUS_GAIN; }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The player keeps its track; the next play, prev, next or completion works on this list.
     * With autoplay on, a stopped player starts the list's current item.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Only a stopped player starts; giving a new list while a track plays or is paused keeps
        // that track.
        if (autoPlay && state == PlayerState.Stopped && playlist != null && playlist.getCurrentItem() != null)
            play(playlist.getCurrentItem());
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a playlist the mode is dropped.
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.PlayMode getPlayMode() {
        return playlist != null ? playlist.playMode : Playlist.PlayMode.SEQUENTIAL;
    }

    /**
     * The track the player holds, which need not be the playlist's current item.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The now-playing text: the track's title, else its uri; empty without a track.
     */
    public String getTitle() {
        if (currentItem == null)
            return "";
        if (currentItem.title != null && currentItem.title.length() > 0)
            return currentItem.title;
        // With title "" and uri "ep1.mp3" the text is "ep1.mp3"; with neither it is "".
        return currentItem.uri != null ? currentItem.uri : "";
    }

    /**
     * The playback position in ms, or -1 while nothing is prepared.
     */
    public int getPosition() {
        // A player that still prepares reports -1 even though it exists.
        if (player != null && (state == PlayerState.Playing || state == PlayerState.Paused))
            return player.getCurrentPosition();
        return -1;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    /**
     * Preparing counts as playing: the track starts as soon as it is ready.
     */
    public boolean isPlaying() {
        return state == PlayerState.Playing || state == PlayerState.Preparing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /**
     * True when the track comes over the network rather than from a file or the assets.
     */
    public boolean isStreaming() {
        return currentItem != null && currentItem.hasShareableUri();
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /**
     * Stops the player and forgets its track.
     */
    public void reset() {
        // stop() broadcasts Stopped while the old item is still set; only then is the item dropped
        // and empty metadata sent.
        stop();
        currentItem = null;
        onReset();
    }

    /**
     * Plays the TRACK_INDEX item of the playlist, or without that extra the track the player holds
     * (else the playlist's current item). The track already playing goes on, a paused one resumes.
     */
    void playFromIntent(Intent intent) {
        requestedType = intent.getIntExtra(EXTRA_PLAYER_TYPE, requestedType);
        AudioItem item = currentItem;
        if (intent.hasExtra(EXTRA_TRACK_INDEX)) {
            // The default 0 is never used, since hasExtra was checked.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            // An invalid index, or no playlist, leaves everything as it was.
            if (playlist == null || !playlist.isValidIndex(index))
                return;
            playlist.setCurrentIndex(index);
            item = playlist.getItem(index);
        }
        else if (item == null && playlist != null) {
            item = playlist.getCurrentItem();
        }
        if (item == null)
            return;
        // Same item: Paused resumes, Playing or Preparing goes on untouched. A stopped player
        // replays even the same item.
        if (state != PlayerState.Stopped && AudioItem.areSame(item, currentItem)) {
            if (state == PlayerState.Paused)
                resume();
        }
        else {
            play(item);
        }
    }

    /**
     * Plays the url in the intent's data as a track of its own; the playlist is left as it is.
     */
    void playUrl(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            // The last path segment is the title: a url ending in "/show/ep1.mp3" plays titled
            // "ep1.mp3".
            play(new AudioItem(uri.getLastPathSegment(), uri.toString(), null, AudioItem.Type.FILE));
        }
    }

    /**
     * @param stayPaused false when the pause is only until the audio focus returns
     */
    void pause(boolean stayPaused) {
        // A pause while the track still prepares holds it: onPrepared then does not start it.
        if (state == PlayerState.Playing || state == PlayerState.Preparing) {
            // A focus loss passes false, so resumeOnFocusGain turns true and the next gain
            // resumes; a user pause passes true and clears it.
            resumeOnFocusGain = !stayPaused;
            setState(PlayerState.Paused);
            // The notification is hidden while paused; resume() shows it again.
            hideNotification();
        }
    }

    void pauseIfPlaying() {
        if (state == PlayerState.Playing)
            pause(true);
    }

    /**
     * Resumes a paused player. An intent with a CURRENT_ITEM extra resumes only that track.
     */
    void playIfPaused(Intent intent) {
        if (state == PlayerState.Paused) {
            AudioItem item = intent.getParcelableExtra(EXTRA_CURRENT_ITEM);
            // With no CURRENT_ITEM extra any paused track resumes; with one, only the matching
            // track does.
            if (item == null || AudioItem.areSame(item, currentItem))
                resume();
        }
    }

    void stop() {
        // Releasing first leaves player null, so setState does not touch it.
        releasePlayer();
        hideNotification();
        // Checked so that an already stopped player sends no second Stopped broadcast; setState
        // also gives up the focus.
        if (state != PlayerState.Stopped)
            setState(PlayerState.Stopped);
    }

    /**
     * Moves to the previous track of the playlist and plays it.
     */
    void previous() {
        // Playlist.previous() decides; when it returns false the current track goes on.
        if (playlist != null && playlist.previous())
            play(playlist.getCurrentItem());
    }

    /**
     * Moves to the next track of the playlist and plays it. At the end of a list that does not
     * repeat nothing happens.
     */
    void next() {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
            play(playlist.getCurrentItem());
    }

    /**
     * Skips the current track: plays the next one.
     */
    void skip() {
        // Same as next(): it also advances with AdvanceReason.MANUAL.
        next();
    }

    /**
     * Goes back to the start of the current track, where the track can seek.
     */
    void rewind() {
        if ((state == PlayerState.Playing || state == PlayerState.Paused)
                && playback != null && playback.supports(PlaybackControls.Action.SEEK_TO)) {
            playback.seek(0);
            // Broadcasts position 0 at once instead of waiting up to a second for the ticker.
            onTrackTime(currentItem.uri, 0);
        }
    }

    /**
     * Sets the state, starts or pauses a prepared player to match and reports the change.
     */
    void setState(PlayerState newState) {
        state = newState;
        if (player != null) {
            // The player is started only here: onPrepared asks for Playing, and resume() asks for
            // it once prepared is true.
            if (newState == PlayerState.Playing && !player.isPlaying())
                player.start();
            else if (newState == PlayerState.Paused && player.isPlaying())
                player.pause();
        }
        if (playlist != null)
            playlist.playerState = newState;
        // Removing before posting keeps a single ticker chain running.
        handler.removeCallbacks(positionTicker);
        if (newState == PlayerState.Playing)
            handler.post(positionTicker);
        // Called after state is set, since updateAudioFocus reads it.
        updateAudioFocus();

        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app443710.broadcast.STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app443710.extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, getType());
        // Carries the new item when called from play(), because play() sets currentItem first.
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        sendBroadcast(intent);
    }

    /**
     * Holds the audio focus while a track plays or prepares, and gives it up once stopped.
     */
    void updateAudioFocus() {
        if (state == PlayerState.Playing || state == PlayerState.Preparing) {
            // A denied request leaves focusState unchanged, so the next state change asks again;
            // playback goes on regardless.
            if (focusState != AudioFocus.Focused && focus != null) {
                if (focus.request(AudioManager.STREAM_MUSIC)) {
                    focusState = AudioFocus.Focused;
                }
            }
        }
        else if (state == PlayerState.Stopped && focusState == AudioFocus.Focused) {
            if (focus != null)
                focus.abandon();
            focusState = AudioFocus.NoFocusNoDuck;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A pause that came during preparation holds the track; prepared is already true, so a
        // later resume() goes straight to Playing.
        if (state == PlayerState.Paused)
            return;
        setState(PlayerState.Playing);
        onReady();
        // The text reads as the title followed by the localized "playing" string in parentheses.
        setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        showNotification();
    }

    /**
     * Called every second while playing, and after a seek, with the track's uri and position.
     */
    protected void onTrackTime(String track, long time) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app443710.broadcast.POSITION_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The position is sent as an int of milliseconds.
        intent.putExtra("com.mivorio.dev137436.app443710.extra.SEEK_POSITION", (int) time);
        sendBroadcast(intent);
    }

    /**
     * Called with the now-playing text when it changes; empty when there is no track.
     */
    protected void onMetadata(String metadata) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app443710.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app443710.extra.NOW_PLAYING_TEXT", metadata);
        sendBroadcast(intent);
    }

    /**
     * Called when a new track is prepared and starts.
     */
    protected void onReady() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app443710.broadcast.TRACK_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        sendBroadcast(intent);
    }

    /**
     * Called when a track plays to its end. Playback goes on with the track that the playlist
     * moves to (its advance, repeat and play modes decide).
     */
    protected void onComplete() {
        // Advances only when the finished track is still the playlist's current item, so a url
        // from playUrl, or a list whose index moved meanwhile, does not advance.
        if (playlist != null && AudioItem.areSame(currentItem, playlist.getCurrentItem())
                && playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
            play(playlist.getCurrentItem());
        }
    }

    /**
     * Called when the track cannot be played; the player has stopped.
     */
    protected void onError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app443710.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app443710.extra.ERROR_MESSAGE", getString(R.string.audio_error_unable_to_play, getTitle()));
        sendBroadcast(intent);
    }

    /**
     * Called after reset() dropped the track.
     */
    protected void onReset() {
        onMetadata("");
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    void showNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null)
            return;
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists is allowed on every call; IMPORTANCE_LOW
            // posts without sound.
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, NOTIFICATION_CHANNEL);
        }
        else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(R.drawable.audio_notification_icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(true);
        // The fixed id makes each call replace the previous notification.
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    private void hideNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null)
            manager.cancel(NOTIFICATION_ID);
    }

    private void resume() {
        // An unprepared track goes back to Preparing, and onPrepared starts it later.
        setState(prepared ? PlayerState.Playing : PlayerState.Preparing);
        showNotification();
    }

    /**
     * Loads the item into a new player and prepares it; onPrepared starts it. Asset items are read
     * from the playlist's asset folder.
     */
    private void play(AudioItem item) {
        // currentItem is set before setState so that the Preparing broadcast carries the new item.
        releasePlayer();
        currentItem = item;
        prepared = false;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // prepared is set before delegating so that resume() after a pause during onPrepared finds
        // it true.
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                AudioService.this.onPrepared(mp);
            }
        });
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        playback = new PlaybackControls(player, !item.type.isLiveStream());
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // Folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3"; a null or empty folder
                // opens "ep1.mp3".
                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor may be closed once setDataSource has returned.
                afd.close();
            }
            else {
                player.setDataSource(item.uri);
            }
            // Preparing is set before prepareAsync, so a pause that arrives before onPrepared
            // finds Preparing and holds the track.
            setState(PlayerState.Preparing);
            onMetadata(getTitle());
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail();
        }
    }

    private void fail() {
        // stop() keeps currentItem, so the error message still names the track, and the Stopped
        // broadcast comes before the error.
        stop();
        onError();
    }

    private void releasePlayer() {
        // State is left as it is; callers set it themselves.
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            player.release();
            player = null;
        }
        playback = null;
    }
}
