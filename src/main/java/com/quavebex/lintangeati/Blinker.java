package com.quavebex.lintangeati;

import android.os.Handler;

/**
 * Runs a task every interval on the main thread while running is set. The caller posts task once
 * and sets running; each tick reschedules itself until stop().
 */
final class Blinker {
    boolean running;
    final Handler handler = new Handler();
    final long interval = 500L;
    final Runnable task;

    Blinker(final Runnable tick) {
        this.task = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    tick.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    void stop() {
        handler.removeCallbacks(task);
        running = false;
    }
}
