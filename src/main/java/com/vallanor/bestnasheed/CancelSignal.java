/*
 * Holds a volatile flag: cancel sets it on one thread, and isCancelled sees it on another without
 * locking.
 */
package com.vallanor.bestnasheed;

/**
 * Carries a cancel from the main thread to a job on a worker thread.
 */
final class CancelSignal implements CacheTask {

    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
