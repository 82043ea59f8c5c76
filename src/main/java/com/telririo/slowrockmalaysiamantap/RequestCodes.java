/*
 * Hands out request codes from one atomic counter shared by the process, so calls from any thread
 * get distinct values.
 */
package com.telririo.slowrockmalaysiamantap;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call gives a new code, so two PendingIntents that differ
 * only in their extras are never taken for the same one.
 */
public final class RequestCodes
{
    // Seeded from the clock: the system may still hold PendingIntents from an earlier run of the
    // process, and a count from 0 would hand their codes out again.
    private static final AtomicInteger next = new AtomicInteger((int) System.currentTimeMillis());


    public static int nextRequestCode()
    {
        // The cast keeps the low 32 bits of the clock, so the seed and the codes may be negative;
        // incrementAndGet wraps past Integer.MAX_VALUE.
        return next.incrementAndGet();
    }
}
