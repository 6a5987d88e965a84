/*
 * Declares only the callback a stream status lookup uses to hand back its LoadedTrack and status
 * codes; the enclosing class has no members and no state.
 */
package com.mivorio.dev137436.app443710;

/**
 * Holds the callback of the stream status lookup.
 */
public final class DownloadManager {

    /**
     * Both methods run on the UI thread. On an error onStatusChanged comes first, with the
     * requested url and a negative code, and onTrackLoaded follows with LoadedTrack.empty().
     */
    public interface Callback {
        void onTrackLoaded(LoadedTrack loadedTrack);

        /**
         * -1: the status page could not be read; -3: the server gave no answer.
         */
        void onStatusChanged(String url, int status);
    }
}
