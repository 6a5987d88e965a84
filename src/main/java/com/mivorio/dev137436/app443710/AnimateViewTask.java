/*
 * Holds a view and an animation so the animation can be started later by whoever runs this task.
 */
package com.mivorio.dev137436.app443710;

import android.view.View;
import android.view.animation.Animation;

/**
 * Starts the animation on the view when run, for example from a delayed Handler post.
 */
public class AnimateViewTask implements Runnable {
    private final View view;
    private final Animation animation;

    public AnimateViewTask(View view, Animation animation) {
        this.view = view;
        this.animation = animation;
    }

    @Override
    public void run() {
        // Runs on the caller's thread; view methods belong on the main thread, so post this to a
        // main-looper Handler.
        view.startAnimation(animation);
    }
}
