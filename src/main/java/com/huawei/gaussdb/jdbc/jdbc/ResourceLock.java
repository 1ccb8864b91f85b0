package com.huawei.gaussdb.jdbc.jdbc;

import java.util.concurrent.locks.ReentrantLock;

/**
 * An improved version of a ReentrantLock which allows the unlocking to be
 * invoked via {@link AutoCloseable#close()}.
 */
public final class ResourceLock extends ReentrantLock implements AutoCloseable {
  /**
   * Obtains the lock.
   *
   * @return the object that can be closed to unlock the lock.
   */
  public ResourceLock obtain() {
    // Pair each obtain with exactly one close, as try-with-resources does, since the lock is
    // reentrant and counts holds.
    lock();
    return this;
  }

  /**
   * Unlocks the lock.
   */
  @Override
  public void close() {
    unlock();
  }
}
