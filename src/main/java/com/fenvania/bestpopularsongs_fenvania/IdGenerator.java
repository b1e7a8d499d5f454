/*
 * A process-wide AtomicInteger seeded once from the clock. next() increments it atomically, so
 * concurrent callers never get the same code.
 */
package com.fenvania.bestpopularsongs_fenvania;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. With flags 0, an equal intent under a code already in use
 * gets the existing PendingIntent back with its old extras, so each call gives a new code. The
 * count starts from the clock, so a restarted process does not hand out the codes of PendingIntents
 * that an earlier one left with a service.
 */
public final class IdGenerator {
    /**
     * The cast keeps the low 32 bits of the millisecond time, so the seed can be negative.
     * incrementAndGet wraps from Integer.MAX_VALUE to Integer.MIN_VALUE.
     */
    private static final AtomicInteger last = new AtomicInteger((int) System.currentTimeMillis());

    private IdGenerator() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
