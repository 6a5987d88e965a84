/*
 * The retriever runs on the worker thread, and its TrackInfo, or null, reaches the callback on the
 * main thread in onPostExecute. Tag reading and release are shared with AssetFileInfoTask.
 */
package com.mivorio.dev137436.app443710;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the artist, album and year tags of a remote audio file from its url. The callback gets
 * null when the file's tags could not be read.
 */
public class RemoteMetadataTask extends AsyncTask<String, Void, TrackInfo> implements CancellableTask {
    private final TrackInfoCallback callback;

    public RemoteMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header map form is the one that accepts http urls.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return AssetFileInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            // IllegalArgumentException from setDataSource is a RuntimeException too, so any
            // unreadable source ends here as null.
            return null;
        } finally {
            // Released on every path, the null return included.
            AssetFileInfoTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        callback.onTrackInfo(result);
    }
}
