/*
 * Posts itself on a main-looper Handler; each run calls the tick and posts the next run, so the
 * chain continues until stop removes the pending post.
 */
package com.evvezo.droid.karaoke.nike.ardila;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every 500 ms between start and stop.
 */
public class BlinkController implements Runnable {
    private static final long INTERVAL_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Clearing first keeps a repeated start from running two chains at once.
        handler.removeCallbacks(this);
        handler.postDelayed(this, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        tick.run();
        handler.postDelayed(this, INTERVAL_MS);
    }
}
