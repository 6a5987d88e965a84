/*
 * Offers static hooks for app start, resume and stop that all do nothing. The only call with an
 * effect is attachAdLayout, which empties the given container and hides it so the screen lays out
 * as if it were absent.
 */
package com.mivorio.dev137436.app443710;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN: analytics and ads are not part of this build. This tracker sends nothing and shows no ad.
 */
public final class ActivityTracker {

    /**
     * The private constructor means the class is used only through its static methods.
     */
    private ActivityTracker() {
    }

    /**
     * Called once when the application starts. Nothing to set up without analytics.
     */
    public static void initialize() {
    }

    /**
     * Shows no ad: the container is emptied and hidden so it takes no space.
     */
    public static void attachAdLayout(Activity activity, LinearLayout adLayout) {
        // A null container is ignored, so a screen whose layout has no ad container can still call
        // this.
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Called when a screen comes back to the foreground. Nothing is reported.
     */
    public static void markResumed() {
    }

    /**
     * Called when a screen stops. Nothing is reported.
     */
    public static void activityStopped(Activity activity) {
    }
}
