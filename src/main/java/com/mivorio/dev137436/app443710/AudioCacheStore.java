/*
 * Defines the per-uri cache contract that AudioCacheMap implements. Queries return neutral values
 * for an unknown uri: an empty item, NONE or an empty string. Setters create the item, and status
 * changes reach a single listener. Path handling is split: allocatePath only computes a free name,
 * setPath records it, and getTempPath derives from the recorded path.
 */
package com.mivorio.dev137436.app443710;

import com.mivorio.dev137436.app443710.CacheItem.CacheState;

/**
 * The audio cache as the screens and AudioCacheService see it: one CacheItem per track uri.
 * The setters add an item for a uri that is not in the store yet.
 */
public interface AudioCacheStore {

    /**
     * An empty item (CacheItem.getInstance()) for a uri that is not in the store.
     */
    CacheItem getItem(String uri);

    /**
     * Directory the cached files go to.
     */
    String getCachePath();

    /**
     * True once any setter has touched the uri, even if nothing was downloaded.
     */
    boolean contains(String uri);

    /**
     * True if the uri's file has been downloaded. The file itself is not checked.
     */
    boolean isCached(String uri);

    /**
     * One listener at a time: setting another replaces it, and null removes it.
     */
    void setStatusListener(StatusListener listener);

    /**
     * NONE for a uri that is not in the store.
     */
    CacheState getStatus(String uri);

    /**
     * Empty for a uri without a path.
     */
    String getFilePath(String uri);

    /**
     * The file path with ".tmp" added. Empty for a uri without a path.
     */
    String getTempPath(String uri);

    /**
     * A path in the cache directory for the uri's file, named after the uri's last path segment,
     * that neither another item nor an existing file uses. The uri's own path is kept while no
     * other file is there. The path is not stored; setPath does that.
     */
    String allocatePath(String uri);

    /**
     * Changes progress without telling the listener, unlike setItemProgress, which goes through
     * setStatus.
     */
    void setProgress(String uri, int progress);

    void setItemProgress(String uri, int progress, CacheState status);

    void setPath(String uri, String path);

    /**
     * Tells the status listener, if any.
     */
    void setStatus(String uri, CacheState status);

    void setDownloaded(String uri, boolean downloaded);
}
