package com.mivorio.dev137436.app443710;

/**
 * Attribute id arrays that the custom views pass to obtainStyledAttributes. Each view reads its
 * values by index, in the order of its declare-styleable in res/values/attrs.xml.
 */
public final class AppStyles {

    public static final class StyleableIds {
        /**
         * [0] aspectAdjust flags (1 width, 2 height), [1] aspectAnchor ancestor id,
         * [2] aspectRatioX, [3] aspectRatioY.
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        /**
         * [0] insetForeground; shared by all three ScrimInsets layouts.
         */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

        /**
         * [0] panelDuration in ms.
         */
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;

        /**
         * [0] tint colour or colour state list.
         */
        public static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
