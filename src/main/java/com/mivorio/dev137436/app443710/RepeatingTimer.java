/*
 * Repeats a task on an Android Handler: start posts a tick after the interval, each tick runs the
 * task and reposts itself, and stop cancels any pending tick.
 */
package com.mivorio.dev137436.app443710;

import android.os.Handler;

public final class RepeatingTimer
{
    Handler handler;
    Runnable task;
    Runnable tickRunnable;
    int interval = 500;
    private boolean running;

    public RepeatingTimer(Runnable r)
    {
        task = r;
        tickRunnable = new Runnable()
        {
            public final void run()
            {
                if (task != null)
                {
                    task.run();
                    handler.postDelayed(tickRunnable, interval);
                }
            }
        };
        // The no-argument Handler binds to the constructing thread's Looper, so every tick runs on
        // that thread.
        handler = new Handler();
    }

    public final void start()
    {
        if (!running)
        {
            handler.postDelayed(tickRunnable, interval);
            running = true;
        }
    }

    public final void stop()
    {
        handler.removeCallbacks(tickRunnable);
        running = false;
    }
}
