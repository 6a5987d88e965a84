/*
 * Robolectric tests that run the download, cache, save/load and ringtone services end to end
 * against a real local HttpServer. A test starts a service and takes the service start it
 * requested. It passes that intent through a parcel into the next service's onHandleIntent, then
 * idles the main looper until the expected broadcast appears. The server handler can block on the
 * release latch, and tearDown always counts it down, so a held response never outlives its test.
 * Broadcasts pile up during a test, so lookups filter by action and, when given, FROM_URI.
 */
package com.mivorio.dev137436.app443710;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import com.mivorio.dev137436.app443710.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Drives FileDownloader, AudioCacheService and its saver and loader with the intents the screens
 * and the service send, against an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Action and extra names are built from this prefix rather than taken from the app's
     * constants, so they must be spelled exactly as the services spell them.
     */
    private static final String PKG = "com.mivorio.dev137436.app443710.";
    private static final String FROM_URI = PKG + "extra.FROM_URI";
    private static final String FILENAME = PKG + "extra.FILENAME";
    /**
     * 20000 zero bytes, sent in two halves of 10000 so that a slow download can be held after the
     * first half.
     */
    private static final byte[] BODY = new byte[20000];

    /**
     * Holds /slow/ responses after their first half until cancelStopsTheDownload or tearDown
     * counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * A cached pool makes threads as needed, so a slow response blocked on the latch does not
     * stall other requests.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private HttpServer server;
    private String base;
    private Application app;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the OS pick a free port; base is then built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(executor);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Counting down first frees any handler waiting on the latch, so stopping the server does
        // not leave a thread blocked for up to 10 s.
        release.countDown();
        server.stop(0);
        executor.shutdownNow();
    }

    /** *.mp3 is audio, *.html is a web page, /slow/ sends half and waits for release, else 404. */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            // && binds tighter than ||, so .html always succeeds and .mp3 succeeds unless the path
            // starts with /missing. /missing.mp3 therefore falls through to 404.
            if (path.endsWith(".html") || path.endsWith(".mp3") && !path.startsWith("/missing")) {
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
                // The declared length is the whole body even when only half is sent before the
                // wait, so the client keeps reading for the rest.
                exchange.sendResponseHeaders(200, BODY.length);
                exchange.getResponseBody().write(BODY, 0, BODY.length / 2);
                exchange.getResponseBody().flush();
                if (path.startsWith("/slow/")) {
                    // The await result is ignored: after 10 s the second half is sent anyway.
                    release.await(10, TimeUnit.SECONDS);
                }
                exchange.getResponseBody().write(BODY, BODY.length / 2, BODY.length / 2);
            }
            else {
                // A length of -1 sends no response body.
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away (cancel)
        }
        exchange.close();
    }

    /** The broadcast sent so far with this action (and FROM_URI, if uri is not null), or null. */
    private Intent find(String action, String uri) {
        // Walks a snapshot of the broadcasts, so one added from a download thread during the scan
        // does not change the list being iterated.
        for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            // The oldest match wins, so a repeated action for the same URI is seen once.
            if (intent != null && action.equals(intent.getAction())
                    && (uri == null || uri.equals(intent.getStringExtra(FROM_URI)))) {
                return intent;
            }
        }
        return null;
    }

    /** Runs the main looper (receivers, AsyncTask results) until the broadcast is sent. */
    private Intent await(String action, String uri) throws InterruptedException {
        // Up to 1000 rounds of idle plus a 10 ms sleep, about 10 s, before the test fails.
        for (int i = 0; i < 1000; i++) {
            // Idling runs work posted to the main thread, such as receivers and AsyncTask results,
            // which may be what sends the broadcast.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = find(action, uri);
            if (intent != null) {
                return intent;
            }
            Thread.sleep(10);
        }
        fail("no broadcast " + action);
        // Never reached, since fail throws, but the method still needs a return.
        return null;
    }

    /** The next service start, checked to be for type, passed through a parcel as Android does. */
    private Intent nextStart(Class<? extends Service> type) {
        // getNextStartedService removes the oldest pending start, so each call consumes one. If
        // nothing was started, getComponent fails on null.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        Parcel parcel = Parcel.obtain();
        // The write-and-read round trip forces every extra through parcelling, so an extra that
        // cannot be parcelled fails here as it would between processes.
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Extras are unparcelled on demand, and this class loader lets the app's own Parcelable
        // classes be found.
        copy.setExtrasClassLoader(getClass().getClassLoader());
        return copy;
    }

    private static Intent download(String uri, File to) {
        // TO_PATH names the target file; callers add further extras, such as the unacceptable MIME
        // types, onto the returned intent.
        return new Intent().putExtra(FROM_URI, uri).putExtra(PKG + "extra.TO_PATH", to.getPath());
    }

    private AudioCacheService cacheService() {
        // create() runs onCreate, so the service is set up before any command reaches it.
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    private void command(AudioCacheService service, String action, String extra, String value) {
        // The action is PKG + "AudioCache.action." + the command, for example DOWNLOAD, DELETE,
        // SAVE_CACHE or LOAD_CACHE.
        service.onStartCommand(new Intent(PKG + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(extra, value), 0, 1);
    }

    /** DOWNLOAD through the service, the downloader run on the intent the service sends. */
    private File downloadToCache(AudioCacheService service, String uri) throws InterruptedException {
        // The service does not download by itself; it starts FileDownloader, whose intent
        // nextStart captures and which then runs synchronously here.
        command(service, "DOWNLOAD", FROM_URI, uri);
        Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(nextStart(FileDownloader.class));
        // The file path is asked for only after DOWNLOADED for this URI has been broadcast and the
        // looper idled.
        await(PKG + "AudioCache.broadcast.DOWNLOADED", uri);
        return new File(service.getFilePath(uri));
    }

    @Test
    public void fileDownloaderDownloads() throws InterruptedException {
        File to = new File(app.getFilesDir(), "a.mp3");
        String uri = base + "/a.mp3";
        // Called directly, onHandleIntent runs the whole download on the test thread before await
        // polls for its broadcasts.
        Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(download(uri, to));
        // The TO_PATH extra in the DOWNLOADED broadcast holds the absolute target path.
        assertEquals(to.getAbsolutePath(), await(FileDownloader.BROADCAST_DOWNLOADED, uri).getStringExtra(PKG + "extra.TO_PATH"));
        assertTrue(find(FileDownloader.BROADCAST_DOWNLOADING, uri) != null && find(FileDownloader.BROADCAST_PROGRESS, uri) != null);
        // The full length shows that both halves of BODY were written.
        assertEquals(BODY.length, to.length());
    }

    @Test
    public void wrongTypeAndMissingFileEndInError() throws InterruptedException {
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        ArrayList<String> bad = new ArrayList<>();
        bad.add("text/html");
        for (String uri : new String[] {base + "/page.html", base + "/missing.mp3"}) {
            // The same target name is used for both URIs, and assertFalse shows that each failure
            // leaves nothing at it.
            File to = new File(app.getFilesDir(), "x");
            // page.html is refused for its text/html type and missing.mp3 gets a 404; both must
            // end in ERROR, with no DOWNLOADED broadcast.
            downloader.onHandleIntent(download(uri, to).putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, bad));
            await(FileDownloader.BROADCAST_ERROR, uri);
            assertNull(find(FileDownloader.BROADCAST_DOWNLOADED, uri));
            assertFalse(to.exists());
        }
    }

    @Test
    public void cancelStopsTheDownload() throws InterruptedException {
        File to = new File(app.getFilesDir(), "slow.mp3");
        String uri = base + "/slow/slow.mp3";
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // A cancel for a download that no longer runs changes nothing, and is no download itself.
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class).putExtra(FROM_URI, base + "/done.mp3"), 0, 1);
        // Started through onStartCommand rather than onHandleIntent, so the download runs while
        // this thread goes on, and the server holds it after half the body.
        downloader.onStartCommand(download(uri, to), 0, 2);
        // PROGRESS shows bytes have arrived, so the cancel below reaches a download that is still
        // running.
        await(FileDownloader.BROADCAST_PROGRESS, uri);
        // The earlier cancel for done.mp3 caused no ERROR.
        assertNull(find(FileDownloader.BROADCAST_ERROR, null));
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class).putExtra(FROM_URI, uri), 0, 3);
        // Releasing the server after the cancel lets the held response finish instead of waiting
        // out the 10 s.
        release.countDown();
        await(FileDownloader.BROADCAST_CANCELLED, uri);
        // The file may be removed after CANCELLED is sent, so this polls for up to 5 s.
        for (int i = 0; i < 500 && to.exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(to.exists());
        assertNull(find(FileDownloader.BROADCAST_DOWNLOADED, uri));
    }

    @Test
    public void downloadFillsTheCacheOnce() throws InterruptedException {
        AudioCacheService service = cacheService();
        String uri = base + "/b.mp3";
        File file = downloadToCache(service, uri);
        assertEquals(CacheState.DOWNLOADED, service.getStatus(uri));
        // Downloads land directly in the service's cache directory.
        assertEquals(service.getCachePath(), file.getParent());
        assertEquals(BODY.length, file.length());

        // A second DOWNLOAD for a URI already cached only broadcasts ALREADY_IN_CACHE. The null
        // next start shows that no FileDownloader was started.
        command(service, "DOWNLOAD", FROM_URI, uri);
        assertTrue(find(PKG + "AudioCache.broadcast.ALREADY_IN_CACHE", uri) != null);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void deleteRemovesTheFile() throws InterruptedException {
        AudioCacheService service = cacheService();
        String uri = base + "/c.mp3";
        File file = downloadToCache(service, uri);
        // DELETE finishes asynchronously, so the file is checked only after DELETED has been
        // broadcast.
        command(service, "DELETE", FROM_URI, uri);
        await(PKG + "AudioCache.broadcast.DELETED", uri);
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));

        // The service is destroyed while the file is being deleted: the deletion is still told.
        String other = base + "/c2.mp3";
        File otherFile = downloadToCache(service, other);
        command(service, "DELETE", FROM_URI, other);
        service.onDestroy();
        await(PKG + "AudioCache.broadcast.DELETED", other);
        assertFalse(otherFile.exists());
    }

    @Test
    public void savedCacheLoadsIntoANewService() throws InterruptedException {
        AudioCacheService service = cacheService();
        String uri = base + "/d.mp3";
        // Entries are set directly instead of downloaded. The path need not exist, because only
        // the saved and reloaded values are compared.
        service.setPath(uri, "/cache/d.mp3");
        service.setDownloaded(uri, true);
        service.setStatus(uri, CacheState.DOWNLOADED);
        // SAVE_CACHE starts AudioCacheSaver with the FILENAME extra, which is run on the parcelled
        // intent below.
        command(service, "SAVE_CACHE", FILENAME, "t.dat");
        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(nextStart(AudioCacheSaver.class));
        await(PKG + "AudioCache.broadcast.SAVED", null);

        // A fresh service, so every entry found after LOADED must have come from t.dat.
        AudioCacheService other = cacheService();
        command(other, "LOAD_CACHE", FILENAME, "t.dat");
        Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(nextStart(AudioCacheLoader.class));
        await(PKG + "AudioCache.broadcast.LOADED", null);
        assertTrue(other.isCached(uri));
        assertEquals(CacheState.DOWNLOADED, other.getStatus(uri));
        assertEquals("/cache/d.mp3", other.getFilePath(uri));
    }

    @Test
    public void queueSaveSavesTheOldFileBeforeLoadingTheNew() throws InterruptedException {
        AudioCacheService service = cacheService();
        // With no current file, queueSave starts a load of a.dat rather than a save.
        service.queueSave("a.dat");
        Intent load = nextStart(AudioCacheLoader.class);
        assertEquals("a.dat", load.getStringExtra(FILENAME));
        // No file yet: an empty map is loaded, and a.dat becomes the file to save to.
        Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(load);
        await(PKG + "AudioCache.broadcast.LOADED", null);
        service.setDownloaded(base + "/e.mp3", true);

        service.queueSave("b.dat");
        // a.dat is now the current file, so a save to a.dat is started before anything else.
        Intent save = nextStart(AudioCacheSaver.class);
        assertEquals("a.dat", save.getStringExtra(FILENAME));
        // No loader has been started yet: the load of b.dat waits until the save finishes.
        assertNull(shadowOf(app).getNextStartedService());
        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(save);
        await(PKG + "AudioCache.broadcast.SAVED", null);
        // A relative FILENAME is saved under the app's files directory.
        assertTrue(new File(app.getFilesDir(), "a.dat").exists());
        // Once SAVED is broadcast, the service starts loading b.dat.
        assertEquals("b.dat", nextStart(AudioCacheLoader.class).getStringExtra(FILENAME));
    }

    /** Stands in for the system's MediaStore: takes every insert as row 1 of audio/mpeg. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Holds the values of the last insert for the ringtone test to read back; it is
         * package-private so that test can reach it.
         */
        ContentValues inserted;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        /**
         * Every insert returns row id 1, so the sound URI stored in settings ends in /1.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { inserted = values; return ContentUris.withAppendedId(uri, 1); }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void setRingtoneServiceCopiesAndSetsTheTrack() throws InterruptedException {
        // Registers MediaProvider under the authority "media", so MediaStore URIs resolve to it.
        MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        // The item's URI points at the local server, so the service has to fetch tone.mp3 itself.
        AudioItem item = new AudioItem("Tone", base + "/tone.mp3", null, AudioItem.Type.FILE);
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
        await(SetRingtoneService.BROADCAST_RINGTONE_SET, null);
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "tone.mp3");
        assertEquals(BODY.length, file.length());
        assertEquals(Boolean.TRUE, media.inserted.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        // The DATA column holds the absolute path of the copied file.
        assertEquals(file.getAbsolutePath(), media.inserted.getAsString(MediaStore.MediaColumns.DATA));
        String sound = Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND);
        // The regex accepts the authority with or without a "0@" prefix and requires row 1, the id
        // insert returned.
        assertTrue(sound, sound.matches("content://(0@)?media/.*/1"));
    }
}
