/*
 * Lets callers stop a cache job and later check whether a stop was requested.
 */
package com.vallanor.bestnasheed;

/**
 * A cache job that can be cancelled.
 */
interface CacheTask {
    void cancel();

    boolean isCancelled();
}
