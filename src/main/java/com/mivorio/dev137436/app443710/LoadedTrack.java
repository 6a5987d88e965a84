/*
 * Plain holder of the parsed stream-server numbers and a song title, with one shared empty
 * instance that empty() always returns.
 */
package com.mivorio.dev137436.app443710;

/**
 * The stream server's status for one live stream, as read from its status page. The numbers are
 * 0 and the song title is empty when the page did not give them.
 */
public final class LoadedTrack {
    // Shared marker for "no status". Callers compare with ==.
    private static final LoadedTrack EMPTY = new LoadedTrack();

    public int currentListeners;
    public int onlineStatus;  // 0 is offline, any other value online.
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    /**
     * Package-private, so only this package sets the title; the "" default keeps getSongTitle()
     * non-null when none is set.
     */
    String songTitle = "";

    public static LoadedTrack empty() {
        return EMPTY;
    }

    /**
     * Never null; empty when the server sent no title.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
