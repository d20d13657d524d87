/*
 * Keeps one self-reposting runnable on a main-thread handler, so the task runs every 500 ms from
 * start() until stop() removes it.
 */
package com.mivorio.dev614087.app1011986;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every half second between start() and stop(). */
public class BlinkTimer {
    static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Reposting after the task has run makes each interval count from the end of the
                // previous run.
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    public void start() {
        // Removing any pending tick first stops a repeated start() from running two chains at
        // once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
