/*
 * Posts itself to a main-looper handler: start schedules the first run one delay later, and each
 * run does the work and posts the next. stop clears the flag and removes the pending post.
 */
package com.mivorio.dev783800.app1072122;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread again and again, a fixed delay apart, from start() until
 * stop(). Starting it while it runs keeps the one loop.
 */
public class DelayedRunnable implements Runnable {

    /** The delay between two runs: half of a one-second blink. */
    static final long DELAY_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;
    private boolean running;

    public DelayedRunnable(Runnable runnable) {
        this.runnable = runnable;
    }

    public void start() {
        // The flag keeps a second start from posting a second loop.
        if (!running) {
            running = true;
            handler.postDelayed(this, DELAY_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        // A run already dequeued when stop() was called sees the flag false and does nothing.
        if (running) {
            runnable.run();
            handler.postDelayed(this, DELAY_MILLIS);
        }
    }
}
