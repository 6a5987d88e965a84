/*
 * The fetch and parse run in doInBackground, and the result goes to the callback in onPostExecute.
 * Failures are kept in the status field: -3 when connecting or reading throws, -1 when the answer
 * is not 200 or the body cannot be parsed, and 0 for success. Either failure returns
 * LoadedTrack.empty() instead of null. A cancelled AsyncTask calls onCancelled instead of
 * onPostExecute, so the callback then hears nothing.
 */
package com.mivorio.dev137436.app443710;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's status from its server's SHOUTcast status page, 7.html on the stream's
 * host and port. The page body holds one line:
 * currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle.
 * The song title is last, so it may itself contain commas.
 */
public class RemoteInfoTask extends AsyncTask<String, Void, LoadedTrack> implements CancellableTask {
    /**
     * These codes are negative so they never clash with 0, the field's default, which
     * onPostExecute reads as success.
     */
    static final int STATUS_UNREADABLE = -1;
    static final int STATUS_NO_ANSWER = -3;

    private static final int TIMEOUT_MILLIS = 10000;

    private final DownloadManager.Callback callback;
    private String url;
    private int status;

    public RemoteInfoTask(DownloadManager.Callback callback) {
        this.callback = callback;
    }

    @Override
    protected LoadedTrack doInBackground(String... urls) {
        // Only the first url is used; it goes back to the callback along with any failure status.
        url = urls[0];
        String html;
        HttpURLConnection connection = null;
        try {
            // Resolving an absolute path against the stream url keeps scheme, host and port but
            // drops the stream's own path and query. A stream on port 8000 with path /live
            // therefore gives /7.html on that same host and port.
            connection = (HttpURLConnection)new URL(new URL(url), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast serves the status page only to browsers; others get the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any code other than 200 counts as unreadable rather than as no answer.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                status = STATUS_UNREADABLE;
                return LoadedTrack.empty();
            }
            html = read(connection.getInputStream());
        } catch (IOException e) {
            // Malformed urls, refused connections and timeouts all land here, because their
            // exceptions are IOExceptions.
            status = STATUS_NO_ANSWER;
            return LoadedTrack.empty();
        } finally {
            if (connection != null)
                connection.disconnect();
        }

        LoadedTrack track = parse(html);
        if (track == null) {
            status = STATUS_UNREADABLE;
            return LoadedTrack.empty();
        }
        return track;
    }

    @Override
    protected void onPostExecute(LoadedTrack result) {
        // Status stays 0 on success, so onStatusChanged fires only for failures and always before
        // onTrackLoaded.
        if (status != 0)
            callback.onStatusChanged(url, status);
        callback.onTrackLoaded(result);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            // The servers send Latin-1, the HTTP default.
            return out.toString("ISO-8859-1");
        } finally {
            in.close();
        }
    }

    /**
     * Null when the page has no body or its body is not the seven status values.
     */
    private static LoadedTrack parse(String html) {
        // Lowercasing Latin-1 text keeps every character one char long, so indexes found in lower
        // are valid in html; Locale.US keeps the tag match independent of the device language.
        String lower = html.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>", start);
        if (start < 0 || end < 0)
            return null;

        // The limit of 7 splits at the first six commas only: "5,1,9,100,7,128,Hello, World"
        // yields the title "Hello, World". Fewer than six commas gives fewer than seven values.
        String[] values = html.substring(start + "<body>".length(), end).trim().split(",", 7);
        if (values.length < 7)
            return null;
        try {
            LoadedTrack track = new LoadedTrack();
            // A field that is not a plain integer, an empty one included, makes parseInt throw,
            // and the page then counts as unreadable.
            track.currentListeners = Integer.parseInt(values[0].trim());
            track.onlineStatus = Integer.parseInt(values[1].trim());
            track.peakListeners = Integer.parseInt(values[2].trim());
            track.maxListeners = Integer.parseInt(values[3].trim());
            track.uniqueListeners = Integer.parseInt(values[4].trim());
            track.bitrate = Integer.parseInt(values[5].trim());
            track.songTitle = values[6].trim();
            return track;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
