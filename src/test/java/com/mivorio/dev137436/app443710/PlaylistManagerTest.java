package com.mivorio.dev137436.app443710;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Drives both playlist managers with the intents their screens send. The station arrays name
 * http://localhost:18736/, so the playlist files are served there.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The screen name drives everything per screen: action and broadcast prefixes, resource array
     * names and which manager class is used.
     */
    private static final String[] SCREENS = {"Radio87361", "Radio87363"};
    /**
     * Both managers share this one extras prefix, unlike actions and broadcasts, which carry the
     * screen name.
     */
    private static final String EXTRA = "com.mivorio.dev137436.app443710.PlaylistManager.extra.";

    private HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Kept shut until tearDown, so the blocking handler in assertCancelled waits at most 10 s.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The port is fixed, so create fails if something already binds it; a backlog of 0 takes
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18736), 0);
        serve("/radio87361/stations.pls", "[playlist]\nNumberOfEntries=2\n"
                + "File1=http://localhost:18736/radio87361/one\nTitle1=Radio87361 One\n"
                + "File2=http://localhost:18736/radio87361/two\nTitle2=Radio87361 Two\nVersion=2\n");
        serve("/radio87363/stations.m3u", "#EXTM3U\n#EXTINF:-1,Radio87363 One\nhttp://localhost:18736/radio87363/one\n"
                + "#EXTINF:-1,Radio87363 Two\nhttp://localhost:18736/radio87363/two\n");
        server.setExecutor(executor);
        server.start();
    }

    @After
    public void tearDown() {
        // The latch opens first so a blocked handler can finish. Then stop(0) closes without
        // waiting, and shutdownNow interrupts any thread still running.
        release.countDown();
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * HttpServer matches contexts by path prefix. The body goes out with its exact byte length as
     * a fixed-length response.
     */
    private void serve(String path, final String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    @Test
    public void saveWritesTheFileAndLoadReadsItBack() throws Exception {
        // SAVE writes into the app's files dir. Clearing the current playlist before LOAD proves
        // the loaded list came from the file, and item 2 was built as ASSET, so its type must
        // survive the round trip. The file is deleted so the next screen starts without it.
        for (String screen : SCREENS) {
            IntentService manager = manager(screen);
            Playlist playlist = resourcePlaylist(screen);
            setCurrent(screen, playlist);
            handle(manager, intent(screen, "SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));
            assertTrue(new File(app.getFilesDir(), "saved.json").exists());
            assertEquals(PlaylistResult.SAVED, status(screen));
            assertNotNull(lastBroadcast(screen, "PLAYLIST_SAVED"));

            setCurrent(screen, null);
            handle(manager, intent(screen, "LOAD").putExtra(EXTRA + "FILENAME", "saved.json"));
            assertNotNull(screen, lastBroadcast(screen, "PLAYLIST_LOADED"));
            assertEquals(PlaylistResult.FRESH, status(screen));
            Playlist loaded = current(screen);
            assertTrue(loaded.matches(playlist));
            assertEquals(AudioItem.Type.ASSET, loaded.getItem(2).type);
            app.deleteFile("saved.json");
        }
    }

    @Test
    public void loadReportsStaleMissingAndBrokenFiles() throws Exception {
        for (String screen : SCREENS) {
            IntentService manager = manager(screen);
            setCurrent(screen, resourcePlaylist(screen));
            handle(manager, intent(screen, "SAVE").putExtra(EXTRA + "FILENAME", "old.json"));
            // The 20 ms sleep makes the file older than the 1 ms MAX_AGE_MILLISECS passed next, so
            // the load must report STALE.
            Thread.sleep(20);
            handle(manager, intent(screen, "LOAD").putExtra(EXTRA + "FILENAME", "old.json")
                    .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
            assertEquals(screen, "STALE", lastBroadcast(screen, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
            assertEquals(PlaylistResult.STALE, status(screen));

            handle(manager, intent(screen, "LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
            assertEquals(screen, "NOT_FOUND", lastBroadcast(screen, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
            assertEquals(PlaylistResult.NOT_FOUND, status(screen));

            // A file that is not a saved playlist: loading is over, with an error.
            try (OutputStream out = app.openFileOutput("broken.json", 0)) {
                // Mode 0 given to openFileOutput is MODE_PRIVATE, which replaces any earlier file
                // of that name.
                out.write("not a playlist".getBytes("UTF-8"));
            }
            handle(manager, intent(screen, "LOAD").putExtra(EXTRA + "FILENAME", "broken.json"));
            assertEquals(screen, "ERROR_LOADING", lastBroadcast(screen, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
            assertEquals(PlaylistResult.ERROR_LOADING, status(screen));
        }
    }

    @Test
    public void expandReadsThePlaylistFileIntoStreamsAndSaves() throws Exception {
        // EXPAND on a bare playlist reads the screen's resource arrays and turns the playlist-file
        // entry into the stations the file lists. With two stations served, the result has 5
        // items, with those stations at positions 1 and 2.
        for (String screen : SCREENS) {
            handle(manager(screen), expandIntent(screen));
            Intent expanded = lastBroadcast(screen, "PLAYLIST_EXPANDED");
            assertNotNull(screen, expanded);
            assertEquals(screen + "/radio_playlist", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            Playlist playlist = current(screen);
            assertEquals(5, playlist.size());
            assertEquals(screen + " One", playlist.getItem(1).title);
            assertEquals("http://localhost:18736/" + screen.toLowerCase() + "/two", playlist.getUri(2));
            assertTrue(playlist.getItem(2).type.isLiveStream());
            // SAVE_AFTER_EXPANDING: the expanded list is written out.
            assertNotNull(lastBroadcast(screen, "PLAYLIST_SAVED"));
            assertEquals(PlaylistResult.SAVED, status(screen));
            assertTrue(new File(app.getFilesDir(), screen + "_playlist.json").exists());
        }
    }

    @Test
    public void cancelDuringExpansionEndsCancelled() throws Exception {
        for (String screen : SCREENS)
            assertCancelled(screen);
    }

    /**
     * The expansion runs on its own thread because the replaced handler keeps the fetch blocked.
     * The arrived latch proves the manager is mid-request before CANCEL goes in through
     * onStartCommand on the test thread.
     */
    private void assertCancelled(final String screen) throws Exception {
        final IntentService manager = manager(screen);
        final CountDownLatch arrived = new CountDownLatch(1);
        final Intent expand = expandIntent(screen);
        Thread worker = new Thread(() -> {
            try {
                handle(manager, expand);
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // This screen's playlist file now answers only when the test ends.
        String path = "/" + screen.toLowerCase() + (screen.equals("Radio87361") ? "/stations.pls" : "/stations.m3u");
        // removeContext comes first because createContext rejects a path that already has a
        // context; once released, the new handler closes the exchange without sending a response.
        server.removeContext(path);
        server.createContext(path, exchange -> {
            arrived.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            }
            catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        worker.start();
        assertTrue(arrived.await(5, TimeUnit.SECONDS));
        manager.onStartCommand(intent(screen, "CANCEL"), 0, 2);
        // Waits at most 5 s. The assertions then need status CANCELLED_EXPANDING, an ERROR
        // broadcast carrying it, and no PLAYLIST_EXPANDED broadcast.
        worker.join(5000);
        assertEquals(PlaylistResult.CANCELLED_EXPANDING, status(screen));
        assertEquals("CANCELLED_EXPANDING", lastBroadcast(screen, "ERROR").getStringExtra(EXTRA + "STATUS"));
        assertNull(lastBroadcast(screen, "PLAYLIST_EXPANDED"));
    }

    /** The EXPAND intent its screen's expandPlaylist sends, after handing over the same bare list. */
    private Intent expandIntent(String screen) {
        // Seeds an empty playlist whose id, "<screen>/radio_playlist", the PLAYLIST_EXPANDED
        // broadcast must echo back.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.playlistId = screen + "/radio_playlist";
        setCurrent(screen, builder.build());
        return intent(screen, "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", array(screen, "files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array(screen, "titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(screen, "descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(screen, "types"))
                .putExtra(EXTRA + "FILENAME", screen + "_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** The list onCreate builds from the arrays when they hold nothing to expand. */
    private Playlist resourcePlaylist(String screen) {
        // One track of each type (LIVE_STREAM, FILE, ASSET), so item 2 is the asset.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(screen + "/radio_playlist", screen);
        String[] files = {"http://localhost:18736/live", "http://localhost:18736/a.mp3", "tone.wav"};
        return builder.addTracks(files, new String[]{"Live", "A", "Tone"}, new String[]{"", "", ""},
                new String[]{"LIVE_STREAM", "FILE", "ASSET"}).build();
    }

    private int array(String screen, String kind) {
        // getIdentifier returns 0 when no array has the name, for example
        // "Radio87361_track_files".
        return app.getResources().getIdentifier(screen + "_track_" + kind, "array", app.getPackageName());
    }

    private Intent intent(String screen, String action) {
        // The action is the package, then the screen name, then ".PlaylistManager.action.", then
        // the action such as SAVE.
        return new Intent("com.mivorio.dev137436.app443710." + screen + ".PlaylistManager.action." + action);
    }

    private Intent lastBroadcast(String screen, String name) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Scans newest first, so the latest broadcast of that name wins; returns null when none
        // was sent.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (("com.mivorio.dev137436.app443710." + screen + ".PlaylistManager.broadcast." + name).equals(sent.get(i).getAction()))
                return sent.get(i);
        }
        return null;
    }

    private static IntentService manager(String screen) {
        // create() runs onCreate and each call builds a new instance. Status and current playlist
        // are read through static methods, so they outlast any one instance.
        return screen.equals("Radio87361")
                ? Robolectric.buildService(Radio87361_PlaylistManager.class).create().get()
                : Robolectric.buildService(Radio87363_PlaylistManager.class).create().get();
    }

    private static void handle(IntentService manager, Intent intent) throws Exception {
        // getDeclaredMethod finds only a method declared on the concrete manager class itself. The
        // call runs synchronously on the caller's thread, and an exception inside it arrives
        // wrapped in InvocationTargetException.
        Method onHandleIntent = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
    }

    private PlaylistResult status(String screen) {
        return screen.equals("Radio87361") ? Radio87361_PlaylistManager.getStatus(app) : Radio87363_PlaylistManager.getStatus(app);
    }

    private static Playlist current(String screen) {
        return screen.equals("Radio87361") ? Radio87361_PlaylistManager.getCurrentPlaylist() : Radio87363_PlaylistManager.getCurrentPlaylist();
    }

    private static void setCurrent(String screen, Playlist playlist) {
        if (screen.equals("Radio87361"))
            Radio87361_PlaylistManager.setCurrentPlaylist(playlist);
        else
            Radio87363_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
