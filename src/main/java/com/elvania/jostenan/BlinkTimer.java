package com.elvania.jostenan;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every 500 ms on the main thread, from start() until stop(): the screens use it to
 * make the current time blink while the player is paused.
 */
class BlinkTimer {
    /**
     * One tick every 500 ms; start() waits this long before the first.
     */
    static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // If the task calls stop(), a tick is still posted after it. This check makes that
            // tick end the chain without running the task again.
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    BlinkTimer(Runnable task) {
        this.task = task;
    }

    /** Starts the ticks, the first one after an interval; does nothing while already running. */
    void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    void stop() {
        running = false;
        // Drops the pending tick, so a start() soon after doesn't leave two ticks posted and blink
        // at twice the rate.
        handler.removeCallbacks(tick);
    }
}
