package com.lanrilor.snest.engine.utils;

import java.util.concurrent.atomic.AtomicLong;

/** Stand-in for the snest platform's id generator (the platform cannot be had here): unique, increasing ids. */
public final class IdGenerator {
    private static final AtomicLong LAST = new AtomicLong();

    private IdGenerator() {
    }

    public static String nextId() {
        long now = System.currentTimeMillis() * 1000;
        return Long.toString(LAST.updateAndGet(last -> Math.max(last + 1, now)), 36);
    }
}
