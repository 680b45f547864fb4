/*
 * Repeats a task on the main looper every 500 ms. The wrapper runs the task and posts itself again
 * for as long as scheduled is true.
 */
package com.vallanor.bestnasheed;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every delay while it is scheduled. Posting runnable once starts
 * the chain; cancel ends it.
 */
final class DelayedRunner {

    final Handler handler = new Handler(Looper.getMainLooper());
    final long delay = 500L;
    /**
     * Must be set true before runnable is first posted; otherwise the first run does nothing and
     * the chain never starts.
     */
    volatile boolean scheduled;
    final Runnable runnable;

    DelayedRunner(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                // Checked on every tick, so a tick already queued when cancel clears the flag does
                // nothing.
                if (scheduled) {
                    task.run();
                    handler.postDelayed(this, delay);
                }
            }
        };
    }

    void cancel() {
        scheduled = false;
        handler.removeCallbacks(runnable);
    }
}
