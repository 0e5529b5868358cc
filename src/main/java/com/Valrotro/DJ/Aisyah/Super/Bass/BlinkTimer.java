package com.Valrotro.DJ.Aisyah.Super.Bass;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start() until stop(), e.g. to blink the
 * time label while playback is paused.
 */
class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500L;

    /**
     * Ticks run on the main thread, whatever thread calls start().
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // The next tick is posted only after the task returns.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkTimer(Runnable task) {
        this.task = task;
    }

    /** Starts blinking; a timer already running starts over. */
    void start() {
        handler.removeCallbacks(tick);
        // The first tick comes after half a second, not at once.
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
