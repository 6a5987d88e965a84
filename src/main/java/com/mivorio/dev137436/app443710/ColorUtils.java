/*
 * Static helpers that look up a context's theme resource and the app's label.
 */
package com.mivorio.dev137436.app443710;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Theme helpers for the screens' share texts.
 */
public final class ColorUtils {

    private ColorUtils() {
    }

    /**
     * The theme resource the context runs with: an activity's own theme, else the application's.
     * 0 when none is set.
     */
    public static int getThemeId(Context context) {
        if (context instanceof Activity) {
            try {
                // An activity that declares no theme gives 0 here, and the application's theme is
                // used instead.
                int theme = context.getPackageManager()
                        .getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
                if (theme != 0)
                    return theme;
            } catch (PackageManager.NameNotFoundException e) {
                // Not a declared activity; fall back to the application's theme.
            }
        }
        // Also 0 when the application declares no theme.
        return context.getApplicationInfo().theme;
    }

    /**
     * The app's name, as its label reads in the given theme (labels are the same in every theme).
     */
    public static String getAppName(Context context, int themeId) {
        // themeId does not affect the label; a null label gives "".
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        return label != null ? label.toString() : "";
    }
}
