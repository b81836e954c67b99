/*
 * Hands out successive ints from one thread-safe counter, seeded by the clock's milliseconds cut
 * to an int, which may be negative.
 */
package com.evvezo.droid.karaoke.nike.ardila;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that keep PendingIntents apart.
 */
public final class RequestCodes {
    private static final AtomicInteger NEXT = new AtomicInteger((int) System.currentTimeMillis());

    private RequestCodes() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
