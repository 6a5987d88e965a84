/*
 * Robolectric tests of the playback state machine. Each test binds a service and gives it a
 * playlist. It sends start-command intents and reads the STATE_CHANGED broadcasts in the order
 * they were sent. ShadowMediaPlayer is given a 5000 ms duration and no preparation delay for each
 * URI, and an IOException for BAD. Preparation, progress and completion therefore happen only as
 * the main looper is idled or its clock is advanced. setUp registers the media info, so each test
 * can override it before binding.
 */
package com.mivorio.dev137436.app443710;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Drives AudioService and SoundboardService with intents and a binding, as the screens do, over
 * Robolectric's MediaPlayer (5 s tracks).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PKG = "com.mivorio.dev137436.app443710.";
    /**
     * Each of these gets MediaInfo(5000, 0): 5 s long and prepared with no delay.
     */
    private static final String[] URIS = {"http://localhost/one.mp3", "http://localhost/two.mp3", "http://localhost/three.mp3"};
    private static final String BAD = "http://localhost/bad.mp3";

    private Application app;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        for (String uri : URIS)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Setting BAD as a data source throws this IOException, which drives the error path.
        ShadowMediaPlayer.addException(DataSource.toDataSource(BAD), new IOException("unplayable"));
    }

    private void bind(Class<? extends AudioService> type, String... uris) {
        AudioService created = Robolectric.buildService(type).create().get();
        // The bind intent carries PLAYER_TYPE 3, and playOfAnIndexPlaysThatItem expects that type
        // back in STATE_CHANGED.
        Intent start = new Intent(PKG + "audio.action.START", null, app, AudioService.class);
        start.putExtra(PKG + "extra.PLAYER_TYPE", 3);
        // onBind returns a ServiceBinder, and its serviceReference yields the service the intents
        // are then sent to.
        service = (AudioService) ((ServiceBinder) created.onBind(start)).serviceReference.get();
        String[] blank = new String[uris.length];
        String[] types = new String[uris.length];
        // Every track gets an empty string in the third array and the type FILE, with titles
        // "Track 0", "Track 1" and so on.
        Arrays.fill(blank, "");
        Arrays.fill(types, "FILE");
        String[] titles = new String[uris.length];
        for (int i = 0; i < uris.length; i++)
            titles[i] = "Track " + i;
        playlist = new Playlist.PlaylistBuilder("list", "List").addTracks(uris, titles, blank, types).build();
        service.setPlaylist(playlist);
        // The field is also set directly to the same 3 sent in the bind extra.
        service.requestedType = 3;
        // With auto-play off, nothing plays until a PLAY intent arrives.
        service.setAutoPlay(false);
    }

    private void send(String action, Integer index, Uri data) {
        // An explicit intent aimed at the bound service's own class, so AudioService and
        // SoundboardService each receive theirs.
        Intent intent = new Intent(action, data, app, service.getClass());
        if (index != null)
            intent.putExtra(PKG + "extra.TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        // Idling after each command runs the posted player callbacks, so states() already reflects
        // this command before the next one is sent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action) {
        send(action, null, null);
    }

    private List<Intent> broadcasts(String name) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if ((PKG + "broadcast." + name).equals(intent.getAction()))
                found.add(intent);
        return found;
    }

    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent intent : broadcasts("STATE_CHANGED"))
            states.add(intent.getStringExtra(PKG + "extra.STATE"));
        return states;
    }

    private int notifications() {
        // Counts the notifications currently posted, so the count drops to 0 once a notification
        // is cancelled.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    private void playToEnd() {
        // 5500 ms passes the 5000 ms track end, so the completion handling fires once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
    }

    @Test
    public void pauseWhilePreparingHoldsTheStart() {
        // Gives track 0 a 1000 ms preparation delay, so the pause arrives while it is still
        // Preparing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URIS[0]), new ShadowMediaPlayer.MediaInfo(5000, 1000));
        bind(AudioService.class, URIS);
        send(service.getPlayAction(), 0, null);
        send(service.getPauseAction());
        // 1500 ms lets the preparation finish; Paused staying last shows that no Playing was
        // broadcast when preparation completed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(Arrays.asList("Preparing", "Paused"), states());

        send(service.getPlayAction(), 0, null);
        // The held track starts without a new Preparing.
        assertEquals(Arrays.asList("Preparing", "Paused", "Playing"), states());
    }

    @Test
    public void playOfAnIndexPlaysThatItem() {
        bind(AudioService.class, URIS);
        send(service.getPlayAction(), 1, null);

        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        Intent playing = broadcasts("STATE_CHANGED").get(1);
        assertEquals("Track 1", ((AudioItem) playing.getParcelableExtra(PKG + "extra.CURRENT_ITEM")).title);
        assertEquals(3, playing.getIntExtra(PKG + "extra.PLAYER_TYPE", 0));
        assertEquals("Track 1", broadcasts("NOW_PLAYING_TEXT_CHANGED").get(0).getStringExtra(PKG + "extra.NOW_PLAYING_TEXT"));
        assertEquals("Track 1", service.getTitle());
        // The playlist object is shared with the service, so its index follows the service's
        // moves.
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(1, notifications());
    }

    @Test
    public void pausePlayAgainAndStop() {
        bind(AudioService.class, URIS);
        send(service.getPlayAction(), 0, null);
        send(service.getPauseAction());
        assertTrue(service.isPaused());
        // Pausing removes the playback notification.
        assertEquals(0, notifications());
        send(service.getPlayAction(), playlist.getCurrentIndex(), null);
        send(service.getStopAction());

        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
        assertTrue(service.isStopped() && service.hasTrack());
        // A stopped service keeps its track but reports position -1.
        assertEquals(-1, service.getPosition());
        assertEquals(0, notifications());
    }

    @Test
    public void nextAndPrevChangeTheTrack() {
        bind(AudioService.class, URIS);
        send(service.getPlayAction(), 0, null);
        send(service.getNextAction());
        assertEquals("Track 1", service.getCurrentItem().title);
        assertEquals(1, playlist.getCurrentIndex());
        send(service.getPrevAction());
        // Two prevs from index 1 end on Track 2, so prev wraps from the first track to the last.
        send(service.getPrevAction());

        assertEquals("Track 2", service.getCurrentItem().title);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
    }

    @Test
    public void repeatOneTrackPlaysTheTrackAgain() {
        bind(AudioService.class, URIS);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1, null);
        playToEnd();

        // With ONE_TRACK, the end re-prepares the same item, giving a second Preparing and Playing
        // pair.
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), states());
        assertEquals("Track 1", service.getTitle());
    }

    @Test
    public void repeatAllTracksWrapsToTheFirst() {
        bind(AudioService.class, URIS);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2, null);
        playToEnd();

        // Starting from index 2 of 3, ALL_TRACKS wraps to index 0 at the end.
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Track 0", service.getTitle());
        assertTrue(service.isPlaying());
    }

    @Test
    public void lastTrackWithoutRepeatStops() {
        bind(AudioService.class, URIS);
        send(service.getPlayAction(), 2, null);
        playToEnd();

        assertTrue(service.isStopped());
        // Without repeat, the index stays on the last track after it ends.
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void unplayableSourceBroadcastsError() {
        bind(AudioService.class, BAD);
        send(service.getPlayAction(), 0, null);

        // Exactly one ERROR broadcast, with a message, and the service ends up stopped.
        assertEquals(1, broadcasts("ERROR").size());
        assertNotNull(broadcasts("ERROR").get(0).getStringExtra(PKG + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void soundboardPauseAndPlayActions() {
        bind(SoundboardService.class, URIS);
        send(service.getPlayAction(), 0, null);
        send(PKG + "soundboard.action.PAUSE_IF_PLAYING");
        // The second PAUSE_IF_PLAYING finds nothing playing, so only one Paused is broadcast.
        send(PKG + "soundboard.action.PAUSE_IF_PLAYING");
        send(PKG + "soundboard.action.PLAY_IF_PAUSED");
        send(service.getPauseAction());
        send(service.getPlayAction());
        send(service.getStopAction());

        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Paused", "Playing", "Stopped"), states());
    }

    @Test
    public void soundboardPlayAgainAndRewindRestartTheSound() {
        bind(SoundboardService.class, URIS);
        send(service.getPlayAction(), 0, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(service.getPosition() >= 2000);
        // Playing the current index again restarts the sound at 0 without new state broadcasts, as
        // the final list shows.
        send(service.getPlayAction(), 0, null);
        assertEquals(0, service.getPosition());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // Rewind also returns to position 0 without a state change.
        send(service.getRewindAction());
        assertEquals(0, service.getPosition());
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
    }

    @Test
    public void soundboardSkipAndUrl() {
        bind(SoundboardService.class, URIS);
        send(service.getPlayAction(), 0, null);
        // Skip moves to the next track in the playlist.
        send(service.getSkipAction());
        assertEquals("Track 1", service.getCurrentItem().title);

        // URL plays the sound named by the intent's data URI, which becomes the current item.
        send(PKG + "soundboard.action.URL", null, Uri.parse(URIS[2]));
        assertEquals(URIS[2], service.getCurrentItem().uri);
        assertTrue(service.getPlayerState() == AudioService.PlayerState.Playing);
    }
}
