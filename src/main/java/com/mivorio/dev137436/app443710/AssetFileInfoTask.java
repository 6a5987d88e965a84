/*
 * On the AsyncTask worker thread, opens a MediaMetadataRetriever on a byte range of the asset
 * descriptor and copies three tags into a new TrackInfo. The TrackInfo, or null, then reaches the
 * callback on the main thread through onPostExecute. The retriever and the descriptor are released
 * in finally whether or not reading succeeds. readTags and release are static package helpers that
 * need no task instance.
 */
package com.mivorio.dev137436.app443710;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the artist, album and year tags of a bundled asset. The descriptor is closed when done.
 * The callback gets null when the file's tags could not be read.
 */
public class AssetFileInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements CancellableTask {
    private final TrackInfoCallback callback;

    public AssetFileInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor fd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length pick the asset's bytes out of the file the descriptor is part of,
            // so the retriever reads only that entry.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // setDataSource and extractMetadata report unreadable media as RuntimeException, which
            // becomes the null result the callback gets.
            return null;
        } finally {
            release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        callback.onTrackInfo(result);
    }

    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // extractMetadata returns null for a tag the file lacks, so any of the three fields may be
        // null.
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Failures of release are only printed, so cleanup never replaces the task's result.
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
