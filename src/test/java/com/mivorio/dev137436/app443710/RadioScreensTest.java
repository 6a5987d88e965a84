package com.mivorio.dev137436.app443710;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Each job of the two radio screens, run on both: the real AudioService and AudioCacheService are
 * bound, every service the screens start is run, and the stations are served on 127.0.0.1 (the
 * port of the station arrays).
 */
@RunWith(RobolectricTestRunner.class)
public class RadioScreensTest {
    /**
     * Prefix of the SharedPreferences name the play modes are stored under.
     */
    private static final String PKG = "com.mivorio.dev137436.app443710.";
    /**
     * Served in full, 20000 bytes.
     */
    private static final String SONG = "http://127.0.0.1:18736/song.mp3";
    /**
     * Served half, then held until tearDown or 10 s.
     */
    private static final String SLOW = "http://127.0.0.1:18736/slow/slow.mp3";
    private static final Class<?>[] SCREENS = {Radio87361.class, Radio87363.class};

    /**
     * Only tearDown opens it, so a /slow/ response stays mid-transfer for the whole test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private Application app;
    private ServiceHost host;
    private HttpServer server;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<? extends MivorioActivity> controller;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Reports external storage as mounted to code that checks it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source reports a 60000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18736), 0);
        server.createContext("/", this::serve);
        server.setExecutor(executor);
        server.start();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
        executor.shutdownNow();
    }

    /** The .pls / .m3u lists two stations; *.mp3 is audio (/slow/ sends half, then waits). */
    private void serve(HttpExchange exchange) throws IOException {
        // .pls and .m3u paths get two stations, .mp3 paths get 20000 zero bytes, and anything else
        // gets a 404 with no body; .m3u is also labelled audio/x-scpls. The first half is flushed
        // before the rest, so a client sees data even while a /slow/ response waits. The second
        // write sends length minus half, which also covers odd lengths. IO and interrupt errors
        // are swallowed, and the exchange is closed after either path.
        String path = exchange.getRequestURI().getPath();
        String a = "http://localhost:18736/a", b = "http://localhost:18736/b";
        byte[] body = path.endsWith(".pls") ? ("File1=" + a + "\nTitle1=Station A\nFile2=" + b + "\nTitle2=Station B").getBytes()
                : path.endsWith(".m3u") ? ("#EXTINF:-1,Station A\n" + a + "\n#EXTINF:-1,Station B\n" + b).getBytes()
                : path.endsWith(".mp3") ? new byte[20000] : null;
        try {
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "audio/x-scpls");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body, 0, body.length / 2);
                exchange.getResponseBody().flush();
                if (path.startsWith("/slow/"))
                    release.await(10, TimeUnit.SECONDS);
                exchange.getResponseBody().write(body, body.length / 2, body.length - body.length / 2);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away (cancel)
        }
        exchange.close();
    }

    /**
     * Starts the screen with fresh services and waits for its rows and for the cache map it loads
     * (a map loaded later replaces the one that a download went into).
     */
    @SuppressWarnings("unchecked")
    private MivorioActivity launch(Class<?> screen) throws InterruptedException {
        // Each launch makes a new ServiceHost, so audio and cache refer to fresh services and
        // earlier state does not carry over.
        host = new ServiceHost();
        audio = host.audio;
        cache = host.cache;
        controller = Robolectric.buildActivity((Class<? extends MivorioActivity>) screen).setup();
        // The cache's loadedFile field is read reflectively. It must be non-empty, and both
        // managers idle, before any row is used.
        await("rows", () -> adapter().getItemCount() > 0 && !Radio87361_PlaylistManager.isLoadingOrExpanding(app)
                && !Radio87363_PlaylistManager.isLoadingOrExpanding(app)
                && !ReflectionHelpers.<String>getField(cache, "loadedFile").isEmpty());
        return controller.get();
    }

    private void pump() {
        host.pump();
    }

    private void await(String what, BooleanSupplier condition) throws InterruptedException {
        host.await(what, condition);
    }

    /** Saves the screen's playlist file with these downloadable tracks, for the screen to load. */
    private void saveTracks(Class<?> screen, String... uris) throws IOException {
        // Each title doubles as the description, and every track is FILE so it can be downloaded.
        String[] titles = new String[uris.length], types = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            titles[i] = "Track " + i;
            types[i] = "FILE";
        }
        Playlist list = new Playlist.PlaylistBuilder(screen.getSimpleName() + "/saved", "Saved")
                .addTracks(uris, titles, titles, types).build();
        // The file is named "<Screen>_playlist.json" (for example Radio87361_playlist.json), the
        // file the screen loads on launch.
        new Playlist.PlaylistFile(list).save(app, screen.getSimpleName() + "_playlist.json");
    }

    private RecyclerView list() {
        // Measures and lays out at 480x600 on every call, so rows scrolled to are bound before
        // they are looked up.
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 600);
        return list;
    }

    private AudioListAdapter adapter() {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter();
        // When no adapter is set yet, a new one built with nulls is returned, so polled conditions
        // need no null check.
        return adapter != null ? (AudioListAdapter) adapter : new AudioListAdapter(app, null, null, null, 0);
    }

    private View row(int index) {
        // scrollToPosition only requests the move. The second list() call lays out again so the
        // holder exists; otherwise findViewHolderForAdapterPosition returns null.
        list().scrollToPosition(index);
        return list().findViewHolderForAdapterPosition(index).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Returns null when the row's menu has no item of that group, which the download test asserts.
     */
    private MenuItem rowMenu(int index, int group) {
        return ServiceHost.rowMenu(controller.get(), row(index), group);
    }

    private MenuItem option(int id) {
        // Pumps first so the toolbar menu reflects the latest state.
        pump();
        return ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void play(int index) throws InterruptedException {
        row(index).performClick();
        // Both must agree: isPlaying and a PlayerState of Playing.
        await("playing", () -> audio.isPlaying() && audio.getPlayerState() == AudioService.PlayerState.Playing);
    }

    @Test
    public void listsItsStationsWithThePlaylistExpanded() throws InterruptedException {
        for (Class<?> screen : SCREENS) {
            launch(screen);
            // Radio87361 gives the prefix "Radio 87361", so row 0 must read "Radio 87361 Live";
            // rows 1 and 2 come from the served playlist.
            String prefix = screen.getSimpleName().replace("Radio", "Radio ");
            String[] titles = {prefix + " Live", "Station A", "Station B", "Tuning Tone", "Recorded Episode"};
            assertEquals(titles.length, adapter().getItemCount());
            for (int i = 0; i < titles.length; i++)
                assertEquals(titles[i], text(row(i), R.id.row_title));
        }
    }

    @Test
    public void choosingARowPlaysItAndTheControlsFollow() throws InterruptedException {
        for (Class<?> screen : SCREENS) {
            MivorioActivity a = launch(screen);
            // Row 1 is Station A. Playing it must update the title, show an m:ss time, swap play
            // for pause and mark the row activated.
            play(1);
            assertEquals("Station A", audio.getCurrentItem().title);
            assertEquals("Station A", text(a.getWindow().getDecorView(), R.id.track_title));
            assertTrue(text(a.getWindow().getDecorView(), R.id.time_current).matches("\\d+:\\d\\d"));
            assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
            assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
            assertTrue(row(1).isActivated());
        }
    }

    @Test
    public void nextPrevAndStopWork() throws InterruptedException {
        for (Class<?> screen : SCREENS) {
            MivorioActivity a = launch(screen);
            play(1);
            a.findViewById(R.id.next).performClick();
            // Next from A must reach B and prev must return to A, each waited on until playing.
            await("next", () -> audio.getCurrentItem().title.equals("Station B") && audio.isPlaying());
            a.findViewById(R.id.prev).performClick();
            await("prev", () -> audio.getCurrentItem().title.equals("Station A") && audio.isPlaying());
            a.findViewById(R.id.stop).performClick();
            await("stopped", () -> audio.isStopped());
            assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
            assertEquals(View.GONE, a.findViewById(R.id.pause).getVisibility());
        }
    }

    @Test
    public void shuffleAndRepeatChangeTheModesAndAreStored() throws InterruptedException {
        for (Class<?> screen : SCREENS) {
            MivorioActivity a = launch(screen);
            play(1);
            Playlist list = audio.getPlaylist();
            SharedPreferences prefs = app.getSharedPreferences(PKG + "AudioActivity", 0);
            // The menu item sets SHUFFLE and the indicator toggles back to SEQUENTIAL. The repeat
            // indicator steps from ALL_TRACKS to OFF to ONE_TRACK, and the preferences hold the
            // last mode of each.
            a.onOptionsItemSelected(option(R.id.shuffle_mode_on));
            assertEquals(Playlist.PlayMode.SHUFFLE, list.playMode);
            a.findViewById(R.id.indicator_shuffle).performClick();
            assertEquals(Playlist.PlayMode.SEQUENTIAL, list.playMode);
            assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
            a.onOptionsItemSelected(option(R.id.repeat_mode_all));
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, list.repeatMode);
            a.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(Playlist.RepeatMode.OFF, list.repeatMode);
            a.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(Playlist.RepeatMode.ONE_TRACK, list.repeatMode);
            assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        }
    }

    @Test
    public void pausedTimeBlinksOnlyWhileTheScreenIsShown() throws InterruptedException {
        for (Class<?> screen : SCREENS) {
            MivorioActivity a = launch(screen);
            play(1);
            a.findViewById(R.id.pause).performClick();
            View time = a.findViewById(R.id.time_current);
            await("blinking", () -> time.getVisibility() == View.INVISIBLE);
            // While the screen is stopped, two 500 ms ticks of the main looper must leave the time
            // visible; start must bring the blinking back.
            controller.pause().stop();
            for (int tick = 0; tick < 2; tick++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                assertEquals(View.VISIBLE, time.getVisibility());
            }
            controller.start();
            await("blinking again", () -> time.getVisibility() == View.INVISIBLE);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void leavingBeforeTheServicesConnectReleasesTheirBinds() throws InterruptedException {
        for (Class<?> screen : SCREENS) {
            host = new ServiceHost();
            controller = Robolectric.buildActivity((Class<? extends MivorioActivity>) screen).create().start();
            // Stopping before the service connections arrive must leave no bound connection.
            controller.stop();  // before the connections arrive
            assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
        }
    }

    @Test
    public void shareSendsTheCurrentTrackAndARowsTrack() throws InterruptedException {
        for (Class<?> screen : SCREENS) {
            MivorioActivity a = launch(screen);
            play(1);
            a.onOptionsItemSelected(option(R.id.share));
            Intent sent = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            // The share text is "Listening to " plus the title and URI. Row 3's item of group 4
            // sends text with the title only.
            assertEquals("Listening to Station A http://localhost:18736/a", sent.getStringExtra(Intent.EXTRA_TEXT));
            a.onContextItemSelected(rowMenu(3, 4));
            assertEquals("Listening to Tuning Tone", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void refreshExpandsThePlaylistWithTheSpinnerShown() throws InterruptedException {
        for (Class<?> screen : SCREENS) {
            MivorioActivity a = launch(screen);
            MenuItem refresh = option(R.id.refresh);
            assertFalse(refresh.isActionViewExpanded());
            a.onOptionsItemSelected(refresh);
            // The refresh action view stays expanded while expansion runs and collapses when it
            // ends; the list again has 5 rows.
            assertTrue(refresh.isActionViewExpanded());
            await("expanded", () -> !refresh.isActionViewExpanded());
            assertEquals(5, adapter().getItemCount());
        }
    }

    @Test
    public void downloadCancelAndDeleteFromARowsMenu() throws InterruptedException, IOException {
        for (Class<?> screen : SCREENS) {
            saveTracks(screen, SONG, SLOW);
            MivorioActivity a = launch(screen);
            // Before the download, row 0 has no item of group 19. After it, group 12 is gone and
            // the file holds all 20000 served bytes.
            assertNull(rowMenu(0, 19));
            a.onContextItemSelected(rowMenu(0, 12));
            await("downloaded", () -> "Downloaded".equals(text(row(0), R.id.row_status)));
            File file = new File(cache.getFilePath(SONG));
            assertEquals(20000, file.length());
            assertNull(rowMenu(0, 12));

            a.onContextItemSelected(rowMenu(0, 19));
            await("deleted", () -> !file.exists() && row(0).findViewById(R.id.row_status).getVisibility() == View.GONE);

            // The /slow/ track stays half sent, so its download is still running when the group 13
            // item appears and is chosen.
            a.onContextItemSelected(rowMenu(1, 12));
            await("downloading", () -> rowMenu(1, 13) != null);
            a.onContextItemSelected(rowMenu(1, 13));
            await("cancelled", () -> "Download cancelled".equals(text(row(1), R.id.row_status)));
        }
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceDownloaded() throws InterruptedException, IOException {
        for (Class<?> screen : SCREENS) {
            saveTracks(screen, SONG);
            MivorioActivity a = launch(screen);
            MenuItem downloadAndPlay = rowMenu(0, 11);
            a.onContextItemSelected(downloadAndPlay);
            // Row 0 must read Downloaded while SONG is the current item and playing.
            await("downloaded and playing", () -> "Downloaded".equals(text(row(0), R.id.row_status))
                    && audio.isPlaying() && SONG.equals(audio.getCurrentItem().uri));
            a.findViewById(R.id.stop).performClick();
            await("stopped", () -> audio.isStopped());
            // The second pick finds the file already downloaded and plays at once.
            a.onContextItemSelected(downloadAndPlay);  // already downloaded: plays at once
            await("playing from the cache", () -> audio.isPlaying());
        }
    }

    @Test
    public void aDownloadWhoseFileWasRemovedShowsNoStateOnAFreshOpen() throws InterruptedException, IOException {
        for (Class<?> screen : SCREENS) {
            saveTracks(screen, SONG);
            launch(screen).onContextItemSelected(rowMenu(0, 12));
            await("downloaded", () -> "Downloaded".equals(text(row(0), R.id.row_status)));
            File file = new File(cache.getFilePath(SONG));
            controller.pause().stop().destroy();
            // Calling the cache's onDestroy by hand starts the save. The test waits until
            // AudioCacheSaver has stopped itself before deleting the file.
            cache.onDestroy();  // the app closes: the cache map is saved
            await("saved", () -> host.services.containsKey(AudioCacheSaver.class.getName())
                    && shadowOf(host.services.get(AudioCacheSaver.class.getName())).isStoppedBySelf());
            assertTrue(file.delete());

            launch(screen);
            // The reloaded map still holds SONG but marks it not downloaded, and the row shows no
            // state.
            await("cache loaded and checked", () -> cache.contains(SONG) && !cache.getItem(SONG).downloaded);
            await("no state shown", () -> row(0).findViewById(R.id.row_status).getVisibility() == View.GONE);
        }
    }

    @Test
    public void listPositionAndDialogSurviveRecreation() throws InterruptedException, IOException {
        for (Class<?> screen : SCREENS) {
            // With forty tracks, row 20 is reached only by scrolling; "Track 20" in the dialog
            // after recreation shows the same row's info came back.
            String[] uris = new String[40];
            for (int i = 0; i < uris.length; i++)
                uris[i] = "http://127.0.0.1:18736/t" + i + ".mp3";
            saveTracks(screen, uris);
            launch(screen);
            ((LinearLayoutManager) list().getLayoutManager()).scrollToPositionWithOffset(20, 0);
            // Lays out after the scroll, so row 20 is bound before its menu is opened.
            list();
            controller.get().onContextItemSelected(rowMenu(20, 6));
            await("info shown", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);

            // After recreate, the screen must reload all 40 rows, keep row 20 first visible and
            // still show the dialog.
            controller.recreate();
            await("reloaded", () -> adapter().getItemCount() == 40);
            assertEquals(20, ((LinearLayoutManager) list().getLayoutManager()).findFirstVisibleItemPosition());
            Dialog info = ShadowDialog.getLatestDialog();
            assertTrue(info.isShowing());
            assertEquals("Track 20", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        }
    }
}
