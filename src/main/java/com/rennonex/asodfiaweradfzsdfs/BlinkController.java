/*
 * Repeats a given step on the main thread: start posts the tick once after the interval, and each
 * tick runs the step and then posts itself again, so the step runs every 500 ms until stop removes
 * the pending tick. The running flag keeps a second start from posting a second chain of ticks,
 * which would run the step twice per interval.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.os.Handler;
import android.os.Looper;

/**
 * Makes something blink: once started, runs its blink step on the main thread every half second
 * until stopped. The step flips what it shows, so a paused track's time label blinks.
 */
public class BlinkController {

    private static final long INTERVAL_MILLISECONDS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            blink.run();
            handler.postDelayed(this, INTERVAL_MILLISECONDS);
        }
    };

    /** @param blink the step that is run at each blink */
    public BlinkController(Runnable blink) {
        this.blink = blink;
    }

    /** Starts blinking; a controller that already blinks goes on as it is. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLISECONDS);
        }
    }

    /** Stops blinking; the step is not run again until the next start. */
    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
