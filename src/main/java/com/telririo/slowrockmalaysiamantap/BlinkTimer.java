/*
 * Runs a given task on the main looper 500 ms after start() and then every 500 ms until stop().
 */
package com.telririo.slowrockmalaysiamantap;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop(). The screens use it
 * to blink the elapsed time while a track is paused.
 */
public final class BlinkTimer
{
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            task.run();
            // The next tick is posted only after the task returns, so each interval counts from
            // the end of the previous run, not on a fixed clock.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };


    public BlinkTimer(Runnable task)
    {
        this.task = task;
    }


    // A second start restarts the ticks instead of adding another chain of them.
    public void start()
    {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }


    public void stop()
    {
        handler.removeCallbacks(tick);
    }
}
