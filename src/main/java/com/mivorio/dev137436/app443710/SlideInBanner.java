package com.mivorio.dev137436.app443710;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Inflates a banner into a container and, if animations are enabled, slides it out of view 20
 * seconds later.
 */
public abstract class SlideInBanner {
    boolean shown = false;

    BannerPresenter presenter;

    private boolean enabled = false;

    protected abstract boolean canShow();


    /**
     * Returns true only when a view was inflated and added. It returns false for a null activity
     * or container, when canShow() is false, or when inflation yields null.
     */
    public boolean show(final Activity activity, ViewGroup container, int position) {
        boolean success = false;

        if (activity != null && container != null) {
            final LayoutInflater inflater = activity.getLayoutInflater();

            final View view;

            final int layoutId = getLayoutId();

            if (canShow() && inflater != null) {
                // With a null root, the layout root's XML layout params are not applied at
                // inflation time.
                view = inflater.inflate(layoutId, null);
                if (view != null) {
                    onViewReady(activity, view);
                }
            } else {
                view = null;
            }

            if (view != null) {
                // Add the view to the passed in container
                container.addView(view);

                // Animate the view depending on where it is placed
                if (position == BannerSettings.Position.TOP) {
                    // Banner is at the top
                    if (BannerSettings.Animations.isEnabled(activity)) {
                        // The Handler binds to the calling thread's looper, so show must run on a
                        // looper thread such as the main thread.
                        final Handler handler = new Handler();

                        // Slide the view up by its own height
                        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
                        animation.setDuration(500);
                        animation.setInterpolator(new AccelerateInterpolator(1.0f));
                        animation.setAnimationListener(new ViewAnimationListener(view));

                        // Hand the view and animation to a task that runs after 20 seconds
                        final Runnable task = new AnimateViewTask(view, animation);
                        // 20 * 1000 = 20000 ms. The handler and task are not kept, so this delayed
                        // slide cannot be cancelled here.
                        handler.postDelayed(task, 20 * 1000);
                    }
                } else if (position == BannerSettings.Position.BOTTOM) {
                    // Banner is at the bottom
                    if (BannerSettings.Animations.isEnabled(activity)) {
                        final Handler handler = new Handler();

                        // Slide the view down by its own height
                        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
                        animation.setDuration(500);
                        animation.setInterpolator(new AccelerateInterpolator(1.0f));
                        animation.setAnimationListener(new ViewAnimationListener(view));

                        // Hand the view and animation to a task that runs after 20 seconds

                        final Runnable task = new AnimateViewTask(view, animation);

                        handler.postDelayed(task, 20 * 1000);

                    }
                }
                // Success does not depend on whether the animation was scheduled.
                success = true;
            }
        }

        return success;
    }

    protected abstract int getLayoutId();

    protected abstract boolean onViewReady(Activity activity, View view);

    protected void onAttach(Activity activity) {}

    protected void onDetach(Activity activity) {}

    protected void onDestroy(Activity activity) {}

}
