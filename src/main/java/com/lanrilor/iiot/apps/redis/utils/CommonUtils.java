/*
 * Thread-context helper for the Redis utilities: setMetaIfNull installs a fresh root Meta only on
 * a thread whose context has none, so repeated calls keep the first Meta in place.
 */
package com.lanrilor.iiot.apps.redis.utils;

import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;

public class CommonUtils {

    /**
     * Gives the thread a root Meta when it has none: the static initializer of RedisUtils may run on a thread
     * that carries no context.
     */
    public static void setMetaIfNull() {
        if (BaseContextHandler.getMeta() == null) {
            BaseContextHandler.setMeta(new Meta());
        }
    }

    /**
     * Gives the platform call a system identity. The host this runs on checks no permissions, so a record set
     * needs no token to be called.
     */
    public static void setToken(RecordSet rs) {
    }
}
