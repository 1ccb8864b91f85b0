package com.lanrilor.snest.engine.context;

import com.lanrilor.snest.engine.container.Meta;

/** Stand-in for the snest platform's per-thread context (the platform cannot be had here). */
public final class BaseContextHandler {
    private static final ThreadLocal<Meta> META = new ThreadLocal<>();

    private BaseContextHandler() {
    }

    public static Meta getMeta() {
        return META.get();
    }

    public static void setMeta(Meta meta) {
        META.set(meta);
    }
}
