/*
 * Hands out one TacLock per cluster id from a process-wide map. register creates the lock lazily.
 * The wait, lock, unlock and query methods look up the lock and pass the call on, and they do
 * nothing or return false for an id that was never registered.
 */
package com.huawei.gaussdb.jdbc.jdbc.alt.connection;

import com.huawei.gaussdb.jdbc.jdbc.alt.exception.ALTException;
import com.huawei.gaussdb.jdbc.jdbc.alt.tac.TacLock;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class GnsLockManager {
    private final Map<String, TacLock> tacLocks = new ConcurrentHashMap<>();

    private GnsLockManager() {}

    private static final class InstanceHolder {
        static final GnsLockManager INSTANCE = new GnsLockManager();
    }

    public static GnsLockManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The method is synchronized because the get-then-put below is not atomic on its own. Without
     * it, two threads registering the same id could each create and return a different lock.
     */
    public synchronized TacLock register(String altClusterId) {
        TacLock tacLock = tacLocks.get(altClusterId);
        if (tacLock == null) {
            TacLock initTacLock = new TacLock();
            tacLocks.put(altClusterId, initTacLock);
            return initTacLock;
        }
        return tacLock;
    }

    public boolean waitOnLock(String altClusterId, long timeMillis) {
        // False is returned both for an unregistered id and when the lock's own wait returns
        // false, so callers cannot tell the two apart.
        TacLock tacLock = tacLocks.get(altClusterId);
        if (tacLock == null) {
            return false;
        }
        return tacLock.waitOnLock(timeMillis);
    }

    public void lock(String altClusterId) {
        TacLock tacLock = tacLocks.get(altClusterId);
        if (tacLock == null) {
            return;
        }
        tacLock.lock();
    }

    /**
     * Any ALTException comes from the TacLock itself. An unregistered id returns quietly.
     */
    public void unlock(String altClusterId) throws ALTException {
        TacLock tacLock = tacLocks.get(altClusterId);
        if (tacLock == null) {
            return;
        }
        tacLock.unlock();
    }
    public boolean hasLock(String altClusterId) {
        TacLock tacLock = tacLocks.get(altClusterId);
        if (tacLock == null) {
            return false;
        }
        return tacLock.hasLock();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GnsLockManager)) {
            return false;
        }
        GnsLockManager that = (GnsLockManager) o;
        // Equality depends only on the contents of the lock map.
        return Objects.equals(tacLocks, that.tacLocks);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tacLocks);
    }

    @Override
    public String toString() {
        return "GnsLockManager{tacLocks=" + tacLocks + '}';
    }
}
