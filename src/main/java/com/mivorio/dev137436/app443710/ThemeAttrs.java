/*
 * Keeps colour pairs for each style in a static map, so that later lookups need only a style id.
 * getThemeResource must run for a style before getTextColor or resolveContrastColor. Otherwise
 * those methods find no entry and fall back to white, or to a plain black-or-white pick. The map
 * is shared by every caller, and reading the same style a second time replaces its entry.
 */
package com.mivorio.dev137436.app443710;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.SparseArray;
import android.util.TypedValue;

/**
 * Reads colours from theme attributes and styles: an attribute gives a style id
 * (resolveResourceId), getThemeResource reads the style's colours once, and getTextColor and
 * resolveContrastColor then answer from them by style id.
 */
public final class ThemeAttrs {
    /**
     * The colours read from each style, by style id: [0] text colour, [1] background colour. A
     * missing colour is 0 with [2] or [3] set to 0 instead of 1.
     */
    private static final SparseArray<int[]> styleColors = new SparseArray<int[]>();

    // Ascending, as obtainStyledAttributes needs.
    private static final int[] STYLE_COLOR_ATTRS = {android.R.attr.textColorPrimary, R.attr.colorPrimary};

    private ThemeAttrs() {
    }

    /**
     * The resource id the context's theme gives the attribute, or 0 when it gives none.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a chain of attribute references is followed to the end, and
        // resourceId is the id that chain ends at.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        // 0 means the theme does not define the attribute; Android never assigns 0 as a resource
        // id, so callers can test for it.
        return 0;
    }

    /**
     * Reads the style's text colour (android:textColorPrimary) and background colour (colorPrimary)
     * and returns the style id to ask getTextColor and resolveContrastColor with.
     */
    public static int getThemeResource(Context context, int styleId) {
        // Indexes 0 and 1 of the TypedArray follow the order of STYLE_COLOR_ATTRS:
        // textColorPrimary, then colorPrimary.
        TypedArray a = context.obtainStyledAttributes(styleId, STYLE_COLOR_ATTRS);
        int[] colors = new int[4];
        // hasValue tells a missing colour apart from a real 0 (transparent black), which is why
        // the flags in [2] and [3] are kept beside the colours.
        if (a.hasValue(0)) {
            colors[0] = a.getColor(0, 0);
            colors[2] = 1;
        }
        if (a.hasValue(1)) {
            colors[1] = a.getColor(1, 0);
            colors[3] = 1;
        }
        // recycle hands the TypedArray back to the framework, so it must come after the last
        // getColor read.
        a.recycle();
        // Overwrites any colours read earlier for the same style id.
        styleColors.put(styleId, colors);
        return styleId;
    }

    /**
     * The style's text colour, or white when the style gives none or was not read.
     */
    public static int getTextColor(int styleId) {
        int[] colors = styleColors.get(styleId);
        // The flag in [2] decides, not the colour itself, so a style whose text colour really is 0
        // returns 0 rather than white.
        return colors != null && colors[2] != 0 ? colors[0] : Color.WHITE;
    }

    /**
     * A colour that stands out against the given one: the style's background colour when it
     * differs enough in brightness, otherwise black on light colours and white on dark ones.
     */
    public static int resolveContrastColor(int styleId, int color) {
        int[] colors = styleColors.get(styleId);
        double luminance = luminance(color);
        // Example: a colour of 0xFF202020 has luminance 32/255 ≈ 0.125, and a white background is
        // 1.0; the difference of 0.875 is at least 0.4, so the background is returned.
        if (colors != null && colors[3] != 0 && Math.abs(luminance(colors[1]) - luminance) >= 0.4) {
            return colors[1];
        }
        // A luminance of exactly 0.5 gives white. Mid-grey 0x808080 gives 128/255 ≈ 0.502, so it
        // gets black.
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    private static double luminance(int color) {
        // The weights sum to 1, so black maps to 0 and white to 1. Alpha is ignored.
        return (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
    }
}
