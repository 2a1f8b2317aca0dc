/*
 * Calls a Runnable on the main thread every 500 ms while started, by reposting one loop to a
 * main-looper Handler; the first tick comes one interval after start(), not at once.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second from start() until stop(); two ticks make a blink. */
public class BlinkController {

    private static final long TICK_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            // If tick calls stop(), this run still reposts, and the next run then finds running
            // false and ends the chain.
            if (running) {
                tick.run();
                handler.postDelayed(this, TICK_MILLIS);
            }
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /** Starting a running controller changes nothing. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, TICK_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
