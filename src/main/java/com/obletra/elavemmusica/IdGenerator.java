package com.obletra.elavemmusica;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids unique in the process, such as PendingIntent request codes.
 */
final class IdGenerator {

    private static final AtomicInteger last = new AtomicInteger();

    private IdGenerator() {}

    static int next() {
        return last.incrementAndGet();
    }
}
