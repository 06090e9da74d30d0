package com.quavebex.lintangeati;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes that are unique for the life of the process.
 */
final class RequestCodes {
    private static final AtomicInteger counter = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return counter.incrementAndGet();
    }
}
