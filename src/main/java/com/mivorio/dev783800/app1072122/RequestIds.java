/*
 * Hands out request codes from one process-wide atomic counter, so two callers on different
 * threads never get the same code.
 */
package com.mivorio.dev783800.app1072122;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a new one, so two PendingIntents never share
 * a code (and with it each other's extras).
 */
public class RequestIds {

    /** Seeded from the clock, so codes of an earlier run of the process are not given again. */
    private static final AtomicInteger NEXT = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    public static int next() {
        // The first code is the seed plus one; past Integer.MAX_VALUE the counter wraps to
        // negative values.
        return NEXT.incrementAndGet();
    }
}
