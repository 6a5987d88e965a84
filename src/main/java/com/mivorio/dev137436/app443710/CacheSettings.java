/*
 * Fixed answers for the audio cache: caching is always on and auto-download always off, and only
 * storage availability is checked at run time.
 */
package com.mivorio.dev137436.app443710;

import android.os.Environment;

/**
 * How the audio cache behaves. The app has no preference for caching (PodcastPreferences only
 * picks the play mode), so downloaded files are always kept and checked, and queued downloads
 * are never restarted on their own.
 */
public final class CacheSettings {

    /**
     * Only static methods, so no instance is made.
     */
    private CacheSettings() {
    }

    /**
     * True while external storage is mounted, since the cache directory lives there
     * (AudioCacheMap.getCachePath()).
     */
    public static boolean isCacheAvailable() {
        // Any other external storage state, including read-only, counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True: downloaded files are kept, and an item stays downloaded while its file exists.
     */
    public static boolean isCachingEnabled() {
        return true;
    }

    /**
     * False: an item left QUEUED is only downloaded again when the user asks.
     */
    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
