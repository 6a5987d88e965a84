/*
 * Wraps HttpURLConnection for file downloads. openConnection prepares a GET with timeouts,
 * redirects and headers, hasUnacceptableType checks the response's media type, and copyToFile
 * streams the body to disk in 8 KB blocks while reporting progress and honouring a cancel. They
 * are meant to be called in that order on one connection. copyToFile disconnects it at the end, so
 * the connection cannot be reused afterwards.
 */
package com.mivorio.dev137436.app443710;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Map;

/**
 * HTTP helpers for FileDownloader and SetRingtoneService.
 */
public final class NetUtil {

    public interface ProgressCallback {
        /**
         * Called after each block is written, with the bytes copied so far. Returning true
         * cancels the copy.
         */
        boolean onProgress(long progress);

        /**
         * Called after each block is written, with that block's size, before onProgress.
         */
        void onBytesWritten(long count);
    }

    private NetUtil() {
    }

    /**
     * Prepares a GET that follows redirects. accept, if not null, goes out as the Accept header,
     * and each entry of headers, if not null, as a further request header. Nothing is sent yet:
     * the first read of the response connects. Throws for a malformed or non-HTTP url.
     */
    public static HttpURLConnection openConnection(String url, String accept, Map<String, String> headers, int connectTimeout, int readTimeout) throws IOException {
        // The url must carry a scheme. A non-HTTP scheme such as file: yields another
        // URLConnection subclass, which is rejected just below.
        URLConnection connection = new URL(url).openConnection();
        if (!(connection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP url: " + url);
        }
        HttpURLConnection http = (HttpURLConnection) connection;
        http.setConnectTimeout(connectTimeout);
        http.setReadTimeout(readTimeout);
        // HttpURLConnection follows redirects only within the same protocol, so an http-to-https
        // redirect still arrives as a 3xx response.
        http.setInstanceFollowRedirects(true);
        if (accept != null) {
            http.setRequestProperty("Accept", accept);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                http.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return http;
    }

    /**
     * True if the response's content type, without parameters such as charset, equals one of
     * types (ignoring case). False when the response has no content type.
     */
    public static boolean hasUnacceptableType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        // Example: "audio/mpeg; charset=x" is cut at ';' to "audio/mpeg" and trimmed, so a types
        // entry "AUDIO/MPEG" returns true.
        int end = contentType.indexOf(';');
        if (end >= 0) {
            contentType = contentType.substring(0, end);
        }
        contentType = contentType.trim();
        for (String type : types) {
            if (contentType.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the response body into file, replacing it. An error response throws (404 as
     * FileNotFoundException) before the file is touched. On an error or a cancel from the callback
     * while copying, the partial file is deleted, so an existing file is always a whole download;
     * a cancel returns normally. The connection is closed either way.
     */
    public static void copyToFile(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        boolean opened = false;
        boolean complete = false;
        try {
            in = connection.getInputStream();
            // FileOutputStream truncates an existing file. getInputStream() has already thrown for
            // an error status before this point, so a failed request leaves an old file untouched.
            out = new FileOutputStream(file);
            // Set only once the file is open, so the delete in finally never removes a file this
            // call did not write to.
            opened = true;
            byte[] buffer = new byte[8192];
            long total = 0;
            boolean cancelled = false;
            int count;
            // cancelled is tested before each read, so a cancel after a block stops without
            // reading another one; the blocks already written are removed by the delete in
            // finally.
            while (!cancelled && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                // A long total keeps counting correctly past 2 GB, where an int would wrap.
                total += count;
                if (callback != null) {
                    callback.onBytesWritten(count);
                    cancelled = callback.onProgress(total);
                }
            }
            // Closed here inside the try, so an error while flushing or closing counts as a failed
            // copy and the partial file is deleted.
            out.close();
            // Set to null so the finally does not close the stream a second time.
            out = null;
            // Only a read to the end of the body marks the copy complete; a cancel returns
            // normally but leaves complete false.
            complete = !cancelled;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Runs after both streams are closed, whatever happened, and releases the connection.
            connection.disconnect();
            if (opened && !complete) {
                file.delete();
            }
        }
    }
}
