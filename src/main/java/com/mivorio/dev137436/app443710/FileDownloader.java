/*
 * Downloads one file per queued intent on the service's worker thread and reports each stage by
 * broadcast: DOWNLOADING before the request, PROGRESS during the copy, then DOWNLOADED, ERROR or
 * CANCELLED. onHandleIntent reads the extras and calls download, which resolves the target file,
 * holds a Wi-Fi lock, and hands the connection to NetUtil.copyToFile with a ProgressListener.
 * Cancel requests arrive through onStartCommand on the main thread, so currentUri and the
 * cancelled flags are volatile and shared between the two threads. The listener's flag is what the
 * running copy sees, while the service's flag decides which final broadcast is sent.
 */
package com.mivorio.dev137436.app443710;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    // Action parameters
    public static final String EXTRA_FROM_URI = "com.mivorio.dev137436.app443710.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev137436.app443710.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev137436.app443710.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev137436.app443710.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev137436.app443710.extra.OVERWRITE";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app443710.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev137436.app443710.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev137436.app443710.extra.TOTAL_BYTES";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev137436.app443710.extra.AUTOPLAY";
    public static final String ACTION_CANCEL = "com.mivorio.dev137436.app443710.FileDownloader.action.CANCEL";

    // Broadcast parameters
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev137436.app443710.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev137436.app443710.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app443710.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev137436.app443710.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev137436.app443710.FileDownloader.broadcast.CANCELLED";
    
    /**
     * Replaced for each download, so that a cancel from onStartCommand or onDestroy reaches the
     * copy in progress.
     */
    volatile ProgressListener listener;
    private volatile String currentUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
        
    }

    /**
     * Returns the file written or already present, or null when either argument is null or the
     * copy throws an IOException; in the IOException case an ERROR broadcast has already gone out,
     * so the caller sends nothing further.
     */
    private File download(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableTypes, boolean overwrite) {
        if (fromUri == null || toPath == null)
            return null;
        
        File toFile = new File(toPath);
        // A directory target gets a name guessed from the URL, e.g. toPath "/sdcard/dl" with a URL
        // ending in song.mp3 gives /sdcard/dl/song.mp3.
        if (toFile.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            else
                toFile = new File(toFile, fileName);
        }
            
        // With overwrite off, an existing file counts as done: no request is made, and the caller
        // still broadcasts success for it.
        if (!overwrite && toFile.exists())
            return toFile;

        WifiManager.WifiLock wifiLock = ((WifiManager)getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if (wifiLock != null) {
                // Not reference-counted, so the single release in the finally block frees it
                // completely.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            Intent intent = new Intent();
            intent.setAction(BROADCAST_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, toFile.getAbsolutePath());
            sendBroadcast(intent);

            // A fresh listener starts bytesDone at zero for this transfer.
            listener = new ProgressListener(fromUri);
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            final HttpURLConnection connection = NetUtil.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // A response whose content type is in the rejected list becomes an IOException, so
                // it takes the same error path as a network failure.
                if (unacceptableTypes != null && NetUtil.hasUnacceptableType(connection, unacceptableTypes)) {
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                NetUtil.copyToFile(connection, toFile, listener);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Nulling the result stops onHandleIntent from broadcasting success after this error.
            toFile = null;
            broadcastError(fromUri, e.getMessage());
        } finally {
            if (wifiLock != null) {
                // isHeld covers the case where acquire threw, so release is only called on a held
                // lock.
                if (wifiLock.isHeld())
                    wifiLock.release();
            }
        }
        return toFile;
    }

    private void broadcastCancelled(String fromUri) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Stopping the service marks any running copy as cancelled, so onHandleIntent reports
        // CANCELLED rather than success.
        cancelled = true;
        if (listener != null)
            listener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was acted on in onStartCommand. It is queued all the same, so that the service
        // still stops itself once the last intent is handled.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        currentUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // overwrite defaults to true when the extra is absent; autoplay, read only on success,
        // defaults to false.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        File toFile = null;
        if (currentUri != null && toPath != null) {
            toFile = download(currentUri, toPath, acceptHeader, unacceptableTypes, overwrite);
            // Cancellation takes precedence over the result: a cancelled download broadcasts
            // CANCELLED even if a file came back, and a null file without cancellation means
            // download has already broadcast an error.
            if (cancelled)
                broadcastCancelled(currentUri);
            else if (toFile != null) {
                boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                broadcastSuccess(currentUri, toFile.getAbsolutePath(), autoPlay);
            }
        }
        else {
            // A missing URI or path is reported as an error that carries whatever URI was given,
            // possibly null.
            broadcastError(currentUri, getString(R.string.error_invalid_parameters));
        }
    }

    private void broadcastSuccess(String fromUri, String toPath, boolean autoPlay) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
        sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // && binds tighter than ||, so a null URI cancels whatever is downloading, while a
                // non-empty URI cancels only when it equals the current download; any other cancel
                // request changes nothing.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(currentUri)) {
                    cancelled = true;
                    if (listener != null)
                        listener.cancelled = true;
                    broadcastCancelled(currentUri);
                    // stopSelf without a start id ends the service regardless of other queued
                    // intents, which also runs onDestroy.
                    stopSelf();
                }
            }
        }
        // Every intent, cancels included, goes to the superclass, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Bridges NetUtil's copy callbacks to PROGRESS broadcasts and carries the cancel flag for one
     * download.
     */
    private final class ProgressListener implements NetUtil.ProgressCallback {
        private String fromUri;
        long bytesDone;
        volatile boolean cancelled;
        
        ProgressListener(String fromUri) {
            this.fromUri = fromUri;
        }
        
        @Override
        public final boolean onProgress(long progress) {
            if (!cancelled) {
                FileDownloader.this.broadcastProgress(fromUri, progress, bytesDone);
            }
            return cancelled;
        }

        @Override
        public final void onBytesWritten(long count) {
            // Running total since this listener was created, sent as the second count in each
            // PROGRESS broadcast.
            bytesDone += count;
        }
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        sendBroadcast(intent);
    }
}
