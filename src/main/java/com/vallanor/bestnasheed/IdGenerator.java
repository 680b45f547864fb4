/*
 * Hands out request codes from a process-wide atomic counter that starts at 1, so concurrent
 * callers get distinct values.
 */
package com.vallanor.bestnasheed;

import java.util.concurrent.atomic.AtomicInteger;

final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    /** A new request code on every call. */
    static int next() {
        return lastId.incrementAndGet();
    }
}
