/*
 * Runs each track-info scenario on both radio screens against a local HTTP server that serves a
 * stream status page. Tests set the screens' private fields by reflection, show dialog 3, and wait
 * on the screen's trackInfoTask before idling the main looper so that the resulting dialog is
 * shown. The server counts its requests in hits and answers with the current value of page. A null
 * page makes the handler wait on release, which teardown opens so the handler thread can finish.
 */
package com.mivorio.dev137436.app443710;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Track info on both radio screens: the loading dialog (3) starts a lookup, the info dialog (2) shows it. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Every test loops over both screens, so anything that must be counted per screen, such as
     * hits, is reset inside the loop.
     */
    private static final Class<?>[] SCREENS = {Radio87361.class, Radio87363.class};
    private HttpServer server;
    private final AtomicInteger hits = new AtomicInteger();
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Volatile because the server thread reads it while a test may replace it. The live test
     * expects 12 to be shown as current listeners together with 9, 40 as the peak, 100 as the
     * maximum and 128 as the bitrate. Everything after the sixth comma, "Band - Song, live", is
     * expected as the song, inner comma included.
     */
    private volatile String page = "<html><head></head><body>12,1,40,100,9,128,Band - Song, live</body></html>";
    private String stream;

    @Before
    public void startServer() throws Exception {
        // Port 0 takes any free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", ex -> {
            hits.incrementAndGet();
            try {
                if (page == null) release.await(10, TimeUnit.SECONDS);  // a server that does not answer
            } catch (InterruptedException e) { }
            // String.valueOf turns a null page into the text "null", so a released request still
            // gets an answer. The length is taken from the encoded bytes so that it matches the
            // body that is sent.
            byte[] body = String.valueOf(page).getBytes("ISO-8859-1");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // Only /7.html is served, so hits counts only the lookup's request for that path on the
        // stream's host and port.
        stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    @After
    public void stopServer() {
        // Counting down before stop lets a handler that is blocked on a null page return; stop(0)
        // does not wait for running exchanges.
        release.countDown();
        server.stop(0);
    }

    private static Activity open(Class<?> screen) {
        return launch(screen).get();
    }

    private static ActivityController<? extends Activity> launch(Class<?> screen) {
        Application app = RuntimeEnvironment.getApplication();  // track info needs neither service
        // Binding to either service then fails, so the screens start without connecting to them.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioService.class));
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        return Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup();
    }

    /** As the track-info menu entry does: remember the item, show the loading dialog, let the lookup finish. */
    private static Dialog lookUp(Activity screen, AudioItem item) throws Exception {
        // The names must match the screens' private fields; ReflectionHelpers throws if a field is
        // missing.
        ReflectionHelpers.setField(screen, "pendingTrackInfoItem", item);
        screen.showDialog(3);
        Object task = ReflectionHelpers.getField(screen, "trackInfoTask");
        // Waiting up to 10 s for the background work means its result is already posted when the
        // looper is idled. The task is null if the screen started none.
        if (task != null) ((AsyncTask<?, ?, ?>) task).get(10, TimeUnit.SECONDS);
        // Idling runs the posted result, which replaces the loading dialog with the info dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The screens read asset tracks relative to their playlist's folder (here the assets root). */
    private static void withPlaylist(Activity screen) {
        // A playlist built with no tracks.
        ReflectionHelpers.setField(screen, "playlist", new Playlist.PlaylistBuilder("test", "Test").build());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void liveStreamShowsServerStatus() throws Exception {
        for (Class<?> screen : SCREENS) {
            Activity a = open(screen);
            Dialog info = lookUp(a, new AudioItem("Radio Live", stream, "On air", AudioItem.Type.LIVE_STREAM));
            assertTrue(info.isShowing());
            // The screens join the dialog's lines with the platform line separator, so the
            // expected text is built the same way.
            String nl = System.getProperty("line.separator");
            assertEquals("Radio Live" + nl + nl + "Band - Song, live", text(info, R.id.title_text));
            assertEquals(a.getString(R.string.metadata_status_online) + nl
                    + a.getString(R.string.metadata_current_listeners, 12, 9) + nl
                    + a.getString(R.string.metadata_peak_listeners, 40) + nl
                    + a.getString(R.string.metadata_max_listeners, 100) + nl
                    + a.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));
            assertEquals("On air", text(info, R.id.description_text));
        }
    }

    @Test
    public void unreadableStatusPageIsNotFetchedAgain() throws Exception {
        // The page has no comma-separated status fields.
        page = "<html><body>busy</body></html>";
        for (Class<?> screen : SCREENS) {
            // The count is checked per screen, so it is cleared before each one.
            hits.set(0);
            Activity a = open(screen);
            AudioItem item = new AudioItem("Radio Live", stream, "On air", AudioItem.Type.LIVE_STREAM);
            lookUp(a, item);
            // The first lookup records the stream URL as unreadable.
            assertEquals(stream, ReflectionHelpers.<String>getField(a, "lastBadHtml"));
            Dialog info = lookUp(a, item);
            // The second lookup sends no request and shows only the title.
            assertEquals(1, hits.get());
            assertTrue(info.isShowing());
            assertEquals("Radio Live", text(info, R.id.title_text));
        }
    }

    @Test
    public void assetTrackShowsItsTags() throws Exception {
        // Maps every descriptor that is opened to the key "tone.wav", so the metadata registered
        // below is returned for the asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "tone.wav");  // the bundled asset's descriptor
        ShadowMediaMetadataRetriever.addMetadata("tone.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata("tone.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");
        ShadowMediaMetadataRetriever.addMetadata("tone.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        for (Class<?> screen : SCREENS) {
            Activity a = open(screen);
            withPlaylist(a);
            Dialog info = lookUp(a, new AudioItem("Tuning Tone", "tone.wav", "440 Hz", AudioItem.Type.ASSET));
            assertTrue(info.isShowing());
            assertEquals("Tuning Tone", text(info, R.id.title_text));
            assertEquals("Tone Maker", text(info, R.id.artist_text));
            assertEquals("Test Tones", text(info, R.id.album_text));
            assertEquals("2024", text(info, R.id.year_text));
        }
    }

    @Test
    public void assetLookupShownAgainAfterRecreationWhileThePlaylistLoads() throws Exception {
        for (Class<?> screen : SCREENS) {
            List<Runnable> lookups = new ArrayList<>();
            // The executor only collects the lookups and does not run them, so the lookup is still
            // pending when the screen is recreated.
            ShadowPausedAsyncTask.overrideExecutor(lookups::add);  // the lookup is still running
            ActivityController<? extends Activity> controller = launch(screen);
            withPlaylist(controller.get());
            ReflectionHelpers.setField(controller.get(), "pendingTrackInfoItem", new AudioItem("Tuning Tone", "tone.wav", "440 Hz", AudioItem.Type.ASSET));
            controller.get().showDialog(3);
            // The new instance does not get the playlist field set.
            controller.recreate();  // the new screen's playlist is still being loaded
            controller.get().showDialog(3);  // Android re-shows its managed dialogs here; Robolectric does not
            // Running the collected lookups now means their result must reach the recreated
            // screen.
            lookups.forEach(Runnable::run);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Tuning Tone", text(ShadowDialog.getLatestDialog(), R.id.title_text));
        }
    }

    @Test
    public void cancellingProgressDialogCancelsLookup() {
        // With page null the server blocks, so the lookup is still running when the dialog is
        // cancelled.
        page = null;
        for (Class<?> screen : SCREENS) {
            Activity a = open(screen);
            ReflectionHelpers.setField(a, "pendingTrackInfoItem", new AudioItem("Radio Live", stream, "", AudioItem.Type.LIVE_STREAM));
            a.showDialog(3);
            Dialog progress = ShadowDialog.getLatestDialog();
            // The task is read before cancelling, so the assertion below still holds it even if
            // the field is cleared.
            AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(a, "trackInfoTask");
            progress.cancel();
            shadowOf(Looper.getMainLooper()).idle();
            // Cancelling must cancel the task, remove dialog 3 and clear the pending item.
            assertTrue(task.isCancelled());
            assertNull(shadowOf(a).getDialogById(3));
            assertNull(ReflectionHelpers.<AudioItem>getField(a, "pendingTrackInfoItem"));
        }
    }

    @Test
    public void failedReadClosesProgressWithToast() throws Exception {
        // 61 cannot open the asset (63 then shows the title only); 63 fails when it has no item.
        AudioItem[] items = {new AudioItem("Gone", "missing.wav", "", AudioItem.Type.ASSET), null};
        // The items are paired with SCREENS by index. Each pass expects dialog 3 to be gone and
        // the failure toast to be shown.
        for (int i = 0; i < SCREENS.length; i++) {
            Activity a = open(SCREENS[i]);
            withPlaylist(a);
            ReflectionHelpers.setField(a, "pendingTrackInfoItem", items[i]);
            a.showDialog(3);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(a).getDialogById(3));  // removeDialog(3): Robolectric's removeDialog does not dismiss
            assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        }
    }
}
