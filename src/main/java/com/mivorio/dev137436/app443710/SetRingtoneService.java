/*
 * onHandleIntent checks the extras and picks the folder from the ringtone type. It copies the
 * track there from an asset or over HTTP, registers the file with addToMediaStore and gives the
 * returned content uri to RingtoneManager. Each handled outcome ends in one broadcast: the success
 * one after the default is set, or broadcastError for bad parameters, an IOException or a
 * SecurityException.
 */
package com.mivorio.dev137436.app443710;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Collections;

/**
 * Sets a track as the ringtone, notification sound or alarm sound, one request at a time on the
 * IntentService worker thread. The track (an asset under AUDIO_FOLDER, or a remote file) is
 * copied into the matching public folder of external storage (Ringtones, Notifications, Alarms),
 * entered in the MediaStore and made the default through RingtoneManager. The outcome is
 * broadcast as RINGTONE_SET or ERROR (with ERROR_MESSAGE), both with RINGTONE_TYPE.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Request extras: the AudioItem as a Parcelable, the asset folder as a String and the
     * RingtoneManager type as an int.
     */
    public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev137436.app443710.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev137436.app443710.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev137436.app443710.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Sent with BROADCAST_ERROR; it holds the exception message, which may be null.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app443710.extra.ERROR_MESSAGE";

    /**
     * Both broadcasts carry CATEGORY_DEFAULT and EXTRA_RINGTONE_TYPE, so receivers can tell which
     * of the three sounds a result is for.
     */
    public static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev137436.app443710.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app443710.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        // IntentService needs a name for its worker thread; queued requests run there one after
        // another.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // -1 marks a missing type; getDirectory maps it to null, which ends in the
        // invalid-parameters error.
        int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        String directory = getDirectory(ringtoneType);
        // Live streams have no end, so they cannot be copied.
        if (item == null || item.uri == null || item.type == null || item.type.isLiveStream() || directory == null) {
            broadcastError(ringtoneType, getString(R.string.error_invalid_parameters));
            return;
        }
        try {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // If the folder cannot be made, the later FileOutputStream throws
            // FileNotFoundException, which reaches the IOException handler.
            dir.mkdirs();
            // The file takes the uri's last segment, so "sounds/bell.mp3" becomes "bell.mp3", and
            // an existing file of that name is overwritten.
            String name = Uri.parse(item.uri).getLastPathSegment();
            if (name == null || name.length() == 0) {
                // Thrown so that it reaches the IOException handler and is broadcast with this
                // localized message.
                throw new IOException(getString(R.string.unable_to_determine_filename));
            }
            File file = new File(dir, name);
            if (item.isAsset()) {
                // Asset paths are relative to the playlist folder when one is set, as in the
                // screens: folder "f" and uri "a.mp3" open "f/a.mp3".
                String assetPath = item.uri;
                if (folder != null && folder.length() > 0) {
                    assetPath = folder + "/" + assetPath;
                }
                copyAsset(assetPath, file);
            }
            else {
                HttpURLConnection connection = NetUtil.openConnection(item.uri, "audio/*", null, 30000, 60000);
                // When the check flags text/html, the connection is closed and the thrown
                // FileNotFoundException reaches the IOException handler before anything is written
                // to the file.
                if (NetUtil.hasUnacceptableType(connection, Collections.singletonList("text/html"))) {
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                NetUtil.copyToFile(connection, file, null);
            }
            // The default sound points at the MediaStore entry's content uri, not at the file
            // path.
            Uri soundUri = addToMediaStore(file, item.title, ringtoneType);
            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, soundUri);

            // Sent only after the copy, the MediaStore entry and the default are all in place.
            Intent result = new Intent();
            result.setAction(BROADCAST_RINGTONE_SET);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
            sendBroadcast(result);
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(ringtoneType, e.getMessage());
        } catch (SecurityException e) {
            // Thrown when the app may not write the MediaStore or the system settings.
            e.printStackTrace();
            broadcastError(ringtoneType, e.getMessage());
        }
    }

    /**
     * Null for anything but the three RingtoneManager types.
     */
    private static String getDirectory(int ringtoneType) {
        switch (ringtoneType) {
        // Each type has its own folder, so one track set as both ringtone and alarm is copied
        // twice.
        case RingtoneManager.TYPE_RINGTONE:
            return Environment.DIRECTORY_RINGTONES;
        case RingtoneManager.TYPE_NOTIFICATION:
            return Environment.DIRECTORY_NOTIFICATIONS;
        case RingtoneManager.TYPE_ALARM:
            return Environment.DIRECTORY_ALARMS;
        default:
            return null;
        }
    }

    /**
     * Copies in 8 KB chunks. Both streams are closed in finally, including when the asset opened
     * but the output file did not.
     */
    private void copyAsset(String assetPath, File file) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(getAssets().open(assetPath));
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * An earlier entry for the same file is replaced, so setting a track twice leaves one entry.
     * The file shows up among the sounds of its type only, not as music.
     */
    private Uri addToMediaStore(File file, String title, int ringtoneType) throws IOException {
        String path = file.getAbsolutePath();
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // A null or empty title falls back to the file name, such as "bell.mp3".
        values.put(MediaStore.MediaColumns.TITLE, title != null && title.length() > 0 ? title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Exactly one of the three flags is true, since getDirectory already turned away every
        // other type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        // getContentUriForPath picks the internal or external audio table by where the path lies.
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // Rows are matched by the DATA path, so only an entry for this exact file is removed.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        Uri soundUri = resolver.insert(table, values);
        // A refused insert becomes an IOException and is broadcast like a copy failure.
        if (soundUri == null) {
            throw new IOException("MediaStore refused " + path);
        }
        return soundUri;
    }

    private void broadcastError(int ringtoneType, String message) {
        // Also used before any file work, when the type may still be -1.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }
}
