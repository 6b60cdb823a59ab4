/*
 * Supplies process-wide, increasing request codes for PendingIntents.
 */
package com.mivorio.dev841869.app994360;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, so that no two share one.
 */
public class RequestCodes {
    private static final AtomicInteger next = new AtomicInteger(1);

    /**
     * A new code, one higher than the last.
     */
    public static int next() {
        // getAndIncrement is atomic, so concurrent callers never get the same value; codes start
        // at 1 and wrap to Integer.MIN_VALUE after Integer.MAX_VALUE.
        return next.getAndIncrement();
    }
}
