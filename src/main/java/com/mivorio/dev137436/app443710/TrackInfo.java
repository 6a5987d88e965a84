/*
 * Public mutable fields with no constructor, so every tag starts null until something sets it.
 */
package com.mivorio.dev137436.app443710;

/**
 * The tags read from an audio file. A tag the file does not have is null.
 */
public final class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
