/*
 * Hands out ints from one shared AtomicInteger starting at 1, so concurrent callers in one process
 * get distinct values until the counter wraps past Integer.MAX_VALUE.
 */
package com.NorriRix.healty.chudev;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a distinct int per call, e.g. as PendingIntent request codes.
 */
public final class IdGenerator {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int next() {
        return nextId.getAndIncrement();
    }
}
