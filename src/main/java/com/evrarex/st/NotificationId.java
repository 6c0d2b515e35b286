/*
 * A static atomic counter: the first call returns 1, and concurrent callers each get a distinct
 * value.
 */
package com.evrarex.st;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids (and request codes) that differ on each call.
 */
final class NotificationId {

    private static final AtomicInteger lastId = new AtomicInteger();

    private NotificationId() {
    }

    static int next() {
        return lastId.incrementAndGet();
    }
}
