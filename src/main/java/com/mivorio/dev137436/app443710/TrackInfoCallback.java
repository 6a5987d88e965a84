/*
 * A single-method interface, so callers can pass a lambda or a method reference.
 */
package com.mivorio.dev137436.app443710;

/**
 * Receives a file's tags on the UI thread, or null when they could not be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
