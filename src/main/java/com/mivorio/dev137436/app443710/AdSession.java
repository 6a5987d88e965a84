/*
 * Holds one package-visible static timestamp that onInterstitialDone sets.
 */
package com.mivorio.dev137436.app443710;

import android.os.SystemClock;

/**
 * STAND-IN: ad networks are not part of this build. This only records when the last interstitial
 * cycle ended; no ad is ever shown.
 */
public final class AdSession {
    static long lastInterstitialDone = 0;

    public static void onInterstitialDone() {
        // elapsedRealtime counts milliseconds since boot, deep sleep included, so clock changes
        // don't move it; before the first call the field stays 0.
        lastInterstitialDone = SystemClock.elapsedRealtime();
    }
}
