/*
 * Hands out request codes from one atomic counter shared by the whole process, so concurrent calls
 * get distinct codes.
 */
package com.ixratec.muhammadtahaaljunayd;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a new one. The count starts from the clock,
 * so codes stay new against PendingIntents an earlier run of the app left with the system.
 */
public final class IdGenerator {

    /**
     * Masking to the low 30 bits keeps the start non-negative, with room left to count up before
     * int overflow.
     */
    private static final AtomicInteger NEXT =
            new AtomicInteger((int) ((System.currentTimeMillis() / 1000) & 0x3fffffff));

    private IdGenerator() {
    }

    public static int nextId() {
        return NEXT.getAndIncrement();
    }
}
