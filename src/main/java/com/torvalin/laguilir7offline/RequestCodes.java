package com.torvalin.laguilir7offline;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out distinct request codes for PendingIntents. */
public final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    /**
     * Codes start at 1 and are unique only within this process.
     */
    public static int next() {
        return lastCode.incrementAndGet();
    }
}
