/*
 * Base for interstitial helpers that decides when a caller's follow-up action runs relative to
 * showing an ad, based on the subclass's getState value, and tells AdSession when each
 * interstitial is finished. show stores the action, which then runs before showing, after showing,
 * on close, or on close or failure; it is cleared after running, so it fires at most once per show
 * call. A process-wide receiver separately captures the current item from the first Paused state
 * broadcast after awaitingPausedItem is set.
 */
package com.mivorio.dev137436.app443710;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    static boolean paused;
    static Context appContext;
    static AudioItem pausedItem;
    static boolean awaitingPausedItem;
    private static AudioServiceReceiver stateReceiver;

    boolean enabled = true;
    private Runnable pendingAction;

    /**
     * Registers at most one receiver for the whole process; repeat calls do nothing until
     * unregisterReceiver clears it.
     */
    static void registerReceiver(Context context) {
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app443710.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, filter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            stateReceiver = null;
        }
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected abstract int getState();

    protected abstract boolean isReady(final Activity activity);

    public final boolean show(final Activity activity, final Runnable runnable) {
        pendingAction = runnable;
        if (getState() == AdState.BEFORE_SHOW) {
            runPendingAction();
            AdSession.onInterstitialDone();
        }
        boolean shown = canShow(activity);
        // When the ad is not shown, or the state is AFTER_SHOW, the action runs now; after
        // BEFORE_SHOW it has already been cleared, so it does not run a second time.
        if (!shown || getState() == AdState.AFTER_SHOW) {
            runPendingAction();
            AdSession.onInterstitialDone();
        }
        return shown;
    }

    protected abstract boolean isAvailable();

    protected abstract boolean canShow(final Activity activity);

    protected final void handleDismissed() {
        // A close runs the action in both close states, whereas handleFailed runs it only for
        // ON_CLOSE_OR_FAIL.
        if (getState() == AdState.ON_CLOSE || getState() == AdState.ON_CLOSE_OR_FAIL)
            runPendingAction();
        AdSession.onInterstitialDone();
    }

    protected void onBeforeShow(final Activity activity) {}

    protected final void handleFailed() {
        if (getState() == AdState.ON_CLOSE_OR_FAIL)
            runPendingAction();
        AdSession.onInterstitialDone();
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.mivorio.dev137436.app443710.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String stateName = intent.getStringExtra("com.mivorio.dev137436.app443710.extra.STATE");
                // valueOf requires the extra to be the exact name of a PlayerState constant.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                // Remember the item that was current when playback paused
                switch (state) {
                    case Paused: {
                        // Only the first Paused broadcast after the flag is set is stored; later
                        // ones leave pausedItem unchanged.
                        if (awaitingPausedItem) {
                            pausedItem = intent.getParcelableExtra("com.mivorio.dev137436.app443710.extra.CURRENT_ITEM");
                            awaitingPausedItem = false;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

}
