/*
 * Mutable record of one cached track: whether its file is complete, where the file lives, its
 * progress and its current state.
 */
package com.mivorio.dev137436.app443710;

/**
 * One track in the audio cache, keyed by its uri in AudioCacheMap. downloaded tells whether the
 * file at path holds the whole track; state is what is happening to the track now, in the cache
 * (queued, downloading...) or in the player (playing, paused...).
 */
public class CacheItem {

    /**
     * Travels by name(): AudioCacheService sends it as the STATUS extra and AudioCacheMap stores
     * it by name in its parcel and file.
     */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public boolean downloaded;
    /**
     * A new item starts at NONE, not downloaded, with an empty path.
     */
    public CacheState state = CacheState.NONE;
    /**
     * Absolute path of the track's file in the cache. Empty until a path is allocated.
     */
    String path = "";
    int progress;

    /**
     * A fresh empty item (NONE, not downloaded, no path) for callers that have no cache to ask.
     * Each call returns a new item, so a caller changing it changes nothing else.
     */
    public static CacheItem getInstance() {
        return new CacheItem();
    }
}
