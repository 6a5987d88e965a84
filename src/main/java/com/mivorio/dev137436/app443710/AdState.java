package com.mivorio.dev137436.app443710;

/**
 * When InterstitialHelperBase runs the caller's action, as returned by its getState().
 */
public final class AdState {
    /** Before the ad is tried. */
    public static final int BEFORE_SHOW = 0;
    /** Right after the ad is shown. */
    public static final int AFTER_SHOW = 1;
    /** When the shown ad is dismissed. */
    public static final int ON_CLOSE = 2;
    /** When the shown ad is dismissed or fails. */
    public static final int ON_CLOSE_OR_FAIL = 3;
}
