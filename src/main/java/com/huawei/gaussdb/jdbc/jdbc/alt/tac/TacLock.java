package com.huawei.gaussdb.jdbc.jdbc.alt.tac;

import com.huawei.gaussdb.jdbc.jdbc.ResourceLock;
import com.huawei.gaussdb.jdbc.jdbc.alt.exception.ALTException;

import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A flag-style lock: lock() only sets isLock, and waiters block on the condition until unlock()
 * clears the flag and signals them.
 */
public class TacLock {

    private static final long DEFAULT_WAIT_TIME = 120_000L;
    /**
     * lock which protects isLock.
     */
    private final Lock reentrantLock = new ReentrantLock();
    private final Condition condition = reentrantLock.newCondition();

    private final Lock connectLock = new ResourceLock();

    /**
     * lock state.
     * isLock is volatile for operate in connection threads.
     */
    private volatile boolean isLock = false;

    /**
     * waiting for the transaction to drain.
     *
     * @param timeMillis maximum time to wait in milliseconds
     * @return true if the lock was released before timeout.
     */
    public boolean waitOnLock(long timeMillis) {
        try {
            return waitForResult(timeMillis);
        } catch (InterruptedException e) {
            return false;
        }
    }

    /**
     * The time spent in tryLock is not taken from the await budget, so the total wait can reach
     * about twice timeMillis.
     */
    private boolean waitForResult(long timeMillis) throws InterruptedException {
        // trylock and set timeout.
        if (!reentrantLock.tryLock(timeMillis, TimeUnit.MILLISECONDS)) {
            return false;
        }

        try {
            long nanos = TimeUnit.MILLISECONDS.toNanos(timeMillis);
            // Loops because awaitNanos can return early on a spurious wakeup; its return value is
            // the time still left.
            while (isLock) {
                // timed out while still locked
                if (nanos <= 0) {
                    return false;
                }
                nanos = condition.awaitNanos(nanos);
            }
            return true;
        } finally {
            reentrantLock.unlock();
        }
    }

    public boolean waitOnLock() {
        return this.waitOnLock(DEFAULT_WAIT_TIME);
    }

    public void unlock() throws ALTException {
        // Returns quickly without taking the lock when nothing is held; a lock() that races in
        // after this check is not cleared.
        if (!isLock) {
            return;
        }
        try {
            // Waits up to 120000 ms, the same default as waitOnLock().
            if (!reentrantLock.tryLock(DEFAULT_WAIT_TIME, TimeUnit.MILLISECONDS)) {
                // time out when get lock and then exit.
                throw new ALTException("timeout when acquire lock, isLock is " + isLock);
            }

            try {
                // clear the lock state and wake up the waiters.
                isLock = false;
                condition.signalAll();
            } finally {
                reentrantLock.unlock();
            }
        } catch (InterruptedException e) {
            throw new ALTException("interrupted when unlock, isLock is " + isLock, e.getCause());
        }
    }

    public void lock() {
        // No signal is needed on lock, because waiters only ever wait for the flag to become
        // false.
        isLock = true;
    }

    public boolean hasLock() {
        return isLock;
    }

    public Lock getConnectLock() {
        return connectLock;
    }

    @Override
    public String toString() {
        return "TacLock{" + "isLock=" + isLock + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TacLock)) {
            return false;
        }
        // Different instances never compare equal, even though hashCode depends on isLock.
        return false;
    }

    @Override
    public synchronized int hashCode() {
        return Objects.hash(isLock);
    }
}
