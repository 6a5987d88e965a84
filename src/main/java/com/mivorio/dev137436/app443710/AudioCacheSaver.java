/*
 * Takes a map snapshot that came through the intent as a parcel and writes it with
 * AudioCacheMap.writeTo into a private file, replacing what was there. The checks run in order:
 * input first, then the cancel flag, then the write. Only a write that gets through close reports
 * SAVED. AudioCacheLoader reads the same file back with AudioCacheMap.readFrom.
 */
package com.mivorio.dev137436.app443710;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap in extra AUDIO_CACHE to the app-private file named by extra FILENAME,
 * one request at a time on the IntentService worker thread. Every request is answered with a
 * SAVED, CANCELLED or ERROR broadcast carrying the FILENAME, which AudioCacheService's
 * AudioCacheSaverReceiver matches against the save it is tracking.
 */
public class AudioCacheSaver extends IntentService {
    public static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev137436.app443710.extra.AUDIO_CACHE";
    public static final String EXTRA_FILENAME = "com.mivorio.dev137436.app443710.extra.FILENAME";

    public static final String BROADCAST_SAVED = "com.mivorio.dev137436.app443710.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev137436.app443710.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app443710.AudioCacheSaver.broadcast.ERROR";

    /**
     * Volatile because onDestroy writes it on the main thread while the worker thread reads it.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        // A save not yet started when the service is stopped is answered with CANCELLED and the
        // file is left as it was.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(EXTRA_FILENAME);
        // The map is rebuilt from the intent's parcel through AudioCacheMap.CREATOR, so it is a
        // separate copy from the sender's map.
        AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        if (file == null || file.length() == 0 || cache == null) {
            broadcast(BROADCAST_ERROR, file);
        }
        else if (cancelled) {
            broadcast(BROADCAST_CANCELLED, file);
        }
        else {
            DataOutputStream out = null;
            try {
                // MODE_PRIVATE truncates an existing file, so a write cut short leaves a partial
                // file, and readFrom then fails with an IOException that the loader reports as
                // ERROR.
                out = new DataOutputStream(new BufferedOutputStream(openFileOutput(file, MODE_PRIVATE)));
                cache.writeTo(out);
                // Closing inside the try flushes the buffer, so a flush failure is caught and
                // reported as ERROR instead of SAVED.
                out.close();
                // Cleared so the finally block does not close the stream a second time.
                out = null;
                broadcast(BROADCAST_SAVED, file);
            } catch (IOException e) {
                e.printStackTrace();
                broadcast(BROADCAST_ERROR, file);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void broadcast(String action, String file) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // No map is attached; the answer carries only the file name.
        intent.putExtra(EXTRA_FILENAME, file);
        sendBroadcast(intent);
    }
}
