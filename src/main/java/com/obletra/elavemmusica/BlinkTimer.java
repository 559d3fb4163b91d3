package com.obletra.elavemmusica;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop().
 */
class BlinkTimer implements Runnable {

    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking anew; a running timer restarts. */
    void start() {
        handler.removeCallbacks(this);
        handler.postDelayed(this, PERIOD_MS);
    }

    void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        tick.run();
        handler.postDelayed(this, PERIOD_MS);
    }
}
