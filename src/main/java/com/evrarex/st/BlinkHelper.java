/*
 * Repeats a task every 500 ms on the Handler of the thread that built it: the wrapper runs the
 * task, then reposts itself while running is true.
 */
package com.evrarex.st;

import android.os.Handler;

/**
 * Runs a task every interval while running is set; the caller posts runnable to start it and
 * removes it from handler to stop it.
 */
final class BlinkHelper {
    boolean running;
    final Handler handler = new Handler();
    final long interval = 500L;
    final Runnable runnable;

    BlinkHelper(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Checked after the task, so clearing running lets the current run finish and only
                // stops the next repost.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
