package com.torvalin.laguilir7offline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every interval milliseconds on the main thread while running is set. A caller
 * starts it by posting task to handler and setting running; stop() ends it.
 */
public class Blinker {
    public Handler handler = new Handler(Looper.getMainLooper());
    public Runnable task;
    public long interval = 500;
    public boolean running;

    /**
     * The task posts itself again after each run while running is set; stop() clears running and
     * removes a post already queued.
     */
    public Blinker(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(task);
    }
}
