package com.evnotro.nickyjamnewsongs;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. With flags 0, PendingIntent.getService returns an existing
 * PendingIntent (and its old extras) for an equal intent with the same code, so every call gets a
 * code no earlier call got in this process.
 */
public final class RequestCodes {

    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
