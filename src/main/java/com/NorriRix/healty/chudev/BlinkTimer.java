/*
 * Drives a repeating tick through a Handler on the main looper. start() posts the loop runnable,
 * which runs tick and posts itself again, until stop() removes it.
 */
package com.NorriRix.healty.chudev;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop(). Starting again
 * restarts the period.
 */
public class BlinkTimer {
    private static final long PERIOD_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Removing first keeps a second start() from leaving two loops posted, which would tick
        // twice per period.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, PERIOD_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
