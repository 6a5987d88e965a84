/*
 * Turns a stored cache file back into an AudioCacheMap through AudioCacheMap.readFrom and reports
 * the outcome by broadcast. A missing file yields an empty map, a read failure yields ERROR, and a
 * stop during the read yields CANCELLED. The stream is always closed before the outcome is chosen.
 * The file is the one AudioCacheSaver writes with AudioCacheMap.writeTo.
 */
package com.mivorio.dev137436.app443710;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the AudioCacheMap from the app-private file named by extra FILENAME, one request at a
 * time on the IntentService worker thread. Every request is answered with a LOADED (map in extra
 * AUDIO_CACHE), CANCELLED or ERROR broadcast carrying the FILENAME, which AudioCacheService's
 * AudioCacheLoaderReceiver matches against the load it is tracking.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * The same key string as AudioCacheSaver's extra, so both services' intents carry the map
     * under one name.
     */
    public static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev137436.app443710.extra.AUDIO_CACHE";
    public static final String EXTRA_FILENAME = "com.mivorio.dev137436.app443710.extra.FILENAME";

    public static final String BROADCAST_LOADED = "com.mivorio.dev137436.app443710.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev137436.app443710.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app443710.AudioCacheLoader.broadcast.ERROR";

    /**
     * Volatile because onDestroy writes it on the main thread while the worker thread reads it.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        // The name labels the worker thread that IntentService starts.
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        // A load still under way when the service is stopped is answered with CANCELLED, so the
        // service keeps its current map.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(EXTRA_FILENAME);
        // A missing or empty name gets ERROR at once, and the name, possibly null, is sent back so
        // the receiver can still compare it.
        if (file == null || file.length() == 0) {
            broadcast(BROADCAST_ERROR, file, null);
            return;
        }
        AudioCacheMap cache = null;
        DataInputStream in = null;
        try {
            in = new DataInputStream(new BufferedInputStream(openFileInput(file)));
            cache = AudioCacheMap.readFrom(in);
        } catch (FileNotFoundException e) {
            // No file yet (first run): an empty map is loaded, so AudioCacheService has a file to
            // save it back to.
            cache = new AudioCacheMap();
        } catch (IOException e) {
            // cache is assigned only after readFrom returns, so a partly read map is dropped and
            // the request ends as ERROR unless cancelled.
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Cancellation is checked after the read, so even a complete map is dropped if the service
        // was stopped meanwhile.
        if (cancelled) {
            broadcast(BROADCAST_CANCELLED, file, null);
        }
        else if (cache == null) {
            broadcast(BROADCAST_ERROR, file, null);
        }
        else {
            broadcast(BROADCAST_LOADED, file, cache);
        }
    }

    /**
     * Each category in a broadcast must be listed in a receiver's filter, so listeners must
     * declare CATEGORY_DEFAULT to get these.
     */
    private void broadcast(String action, String file, AudioCacheMap cache) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);
        if (cache != null) {
            // The map travels as a Parcelable extra, written by AudioCacheMap.writeToParcel and
            // rebuilt by its CREATOR.
            intent.putExtra(EXTRA_AUDIO_CACHE, cache);
        }
        sendBroadcast(intent);
    }
}
