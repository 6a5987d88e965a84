/*
 * Constant names are persisted, so renaming one breaks valueOf on values saved earlier.
 */
package com.mivorio.dev137436.app443710;

/**
 * How a track is played by default: streamed from its uri, or downloaded first. The names are
 * stored as the DEFAULT_PLAY_MODE preference.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
