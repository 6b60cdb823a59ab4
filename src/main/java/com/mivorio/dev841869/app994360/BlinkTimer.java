/*
 * Calls a task again and again on the main thread through a self-posting Runnable. start and stop
 * each cancel the pending tick first, so at most one callback is ever queued.
 */
package com.mivorio.dev841869.app994360;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every 500 ms from start() until stop(), e.g. to blink the
 * elapsed time while playback is paused.
 */
public class BlinkTimer {
    private static final long INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Posted again after the task runs; a task that throws ends the chain.
            handler.postDelayed(this, INTERVAL);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /**
     * Starts ticking, or restarts the interval when already running.
     */
    public void start() {
        // Removing first keeps repeated start calls from queuing extra ticks, and the first tick
        // comes 500 ms later, not at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
