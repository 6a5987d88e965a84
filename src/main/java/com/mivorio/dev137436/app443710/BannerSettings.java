/*
 * Static settings for a slide-in banner: integer constants for its position and a check of the
 * system animator duration scale, which decides whether the banner slides.
 */
package com.mivorio.dev137436.app443710;

import android.app.Activity;
import android.os.Build;
import android.provider.Settings;

/**
 * Where a SlideInBanner sits in its container, and whether it may slide away.
 */
public final class BannerSettings {

    /**
     * Plain int constants, so any int can be passed where a position is expected.
     */
    public static final class Position {
        public static final int TOP = 0;
        public static final int BOTTOM = 1;
    }

    public static final class Animations {
        /**
         * Follows the system animator duration scale: a scale of 0 (animations turned off in the
         * system settings) means the banner stays where it is.
         */
        public static boolean isEnabled(Activity activity) {
            float scale;
            // From API 17 the setting is read from Settings.Global; a missing value counts as 1.0,
            // so animations stay on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                scale = Settings.Global.getFloat(activity.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1.0f);
            } else {
                scale = Settings.System.getFloat(activity.getContentResolver(), Settings.System.ANIMATOR_DURATION_SCALE, 1.0f);
            }
            return scale != 0.0f;
        }
    }
}
