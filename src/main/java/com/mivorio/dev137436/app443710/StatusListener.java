/*
 * A callback interface that a cache store calls with an item's URI and the CacheState it was just
 * given.
 */
package com.mivorio.dev137436.app443710;

/**
 * Told by an AudioCacheStore whenever an item's status is set, on the thread that set it.
 */
public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.CacheState status);
}
