/*
 * Turns a millisecond count into minutes and zero-padded seconds by integer division, dropping any
 * leftover milliseconds.
 */
package com.mivorio.dev137436.app443710;

/**
 * Formats playback positions for the time display.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", minutes not capped at 59. Example: 75000 gives "1:15". Negative
     * values count as 0.
     */
    public static String format(int ms) {
        // Sub-second remainders are truncated, so 999 gives "0:00" and 59999 gives "0:59".
        int totalSeconds = ms > 0 ? ms / 1000 : 0;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        return minutes + (seconds < 10 ? ":0" : ":") + seconds;
    }
}
