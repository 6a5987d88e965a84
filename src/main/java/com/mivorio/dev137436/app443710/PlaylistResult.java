/*
 * Stages of loading, expanding and saving a playlist. Stored names go back through valueOf, so
 * renaming or removing a constant makes old stored values throw IllegalArgumentException.
 */
package com.mivorio.dev137436.app443710;

/**
 * The outcome of the last request to a playlist manager. The managers store its name() in their
 * preferences and send it in broadcasts, and readers turn it back with valueOf.
 */
public enum PlaylistResult {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
