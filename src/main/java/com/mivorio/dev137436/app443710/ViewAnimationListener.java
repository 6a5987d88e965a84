/*
 * An animation listener tied to one view at construction. Only the end event does anything; the
 * start and repeat callbacks are empty.
 */
package com.mivorio.dev137436.app443710;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides the view once its slide-out animation has ended, so it no longer takes layout space.
 */
public class ViewAnimationListener implements Animation.AnimationListener {
    private final View view;

    public ViewAnimationListener(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // GONE, unlike INVISIBLE, frees the view's layout space, and the view stays GONE until
        // other code makes it visible again.
        view.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
