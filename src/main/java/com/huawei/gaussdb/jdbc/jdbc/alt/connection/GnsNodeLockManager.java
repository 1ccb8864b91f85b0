/*
 * Keeps one read-write lock per host in a process-wide singleton, so callers can hold a node in
 * shared (read) or exclusive (write) mode. A host must be registered before it is locked. Locking
 * an unregistered host logs an error and throws NoSuchElementException, while unlocking one only
 * logs a warning and returns. Each lock call must be paired with the matching unlock on the same
 * thread.
 */
package com.huawei.gaussdb.jdbc.jdbc.alt.connection;

import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;
import com.huawei.gaussdb.jdbc.util.HostSpec;

import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class GnsNodeLockManager {
    private static final Log LOGGER = Logger.getLogger(GnsNodeLockManager.class.getName());

    /**
     * Keyed by HostSpec equality; entries are added by register and never removed in this class.
     */
    private final Map<HostSpec, ReentrantReadWriteLock> nodeLocks;

    private GnsNodeLockManager() {
        this.nodeLocks = new ConcurrentHashMap<HostSpec, ReentrantReadWriteLock>();
    }

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialization
     * makes that creation thread-safe.
     */
    private static final class InstanceHolder {
        static final GnsNodeLockManager INSTANCE = new GnsNodeLockManager();
    }
    public static GnsNodeLockManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Synchronized so the check and put run as one step, and two threads registering the same host
     * end up with one lock. Repeat calls keep the first lock, so threads already holding it stay
     * valid.
     */
    public synchronized void register(HostSpec hostSpec) {
        ReentrantReadWriteLock lock = nodeLocks.get(hostSpec);
        if (lock != null) {
            return;
        }
        ReentrantReadWriteLock initLock = new ReentrantReadWriteLock();
        nodeLocks.put(hostSpec, initLock);
    }

    public void lockOnRead(HostSpec hostSpec) {
        ReentrantReadWriteLock lock = nodeLocks.get(hostSpec);
        if (lock == null) {
            LOGGER.error(String.format("The node [%s] does not have a gns node lock.", hostSpec));
            throw new NoSuchElementException(String.format("The node [%s] does not have a gns node lock.", hostSpec));
        }
        ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
        // Blocks while another thread holds the write lock.
        readLock.lock();
    }

    public void unlockOnRead(HostSpec hostSpec) {
        ReentrantReadWriteLock lock = nodeLocks.get(hostSpec);
        if (lock == null) {
            LOGGER.warn(String.format("The node [%s] does not have a gns node lock.", hostSpec));
            return;
        }
        ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
        // The calling thread must hold the read lock, or ReentrantReadWriteLock throws
        // IllegalMonitorStateException.
        readLock.unlock();
    }

    public void lockOnWrite(HostSpec hostSpec) {
        ReentrantReadWriteLock lock = nodeLocks.get(hostSpec);
        if (lock == null) {
            LOGGER.error(String.format("The node [%s] does not have a gns node lock.", hostSpec));
            throw new NoSuchElementException(String.format("The node [%s] does not have a gns node lock.", hostSpec));
        }
        ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();
        // Blocks until no other thread holds the read or write lock. A thread holding only the
        // read lock cannot upgrade and would wait forever here.
        writeLock.lock();
    }

    public void unlockOnWrite(HostSpec hostSpec) {
        ReentrantReadWriteLock lock = nodeLocks.get(hostSpec);
        if (lock == null) {
            LOGGER.warn(String.format("The node [%s] does not have a gns node lock.", hostSpec));
            return;
        }
        ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();
        writeLock.unlock();
    }

    @Override
    public String toString() {
        return String.format("GnsNodeLockManager:{nodeLocks=%s}", nodeLocks);
    }
}
