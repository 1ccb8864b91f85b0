/*
 * Recycles TraceItems up to a set capacity. size counts the items this pool has created that have
 * not been shrunk away. A request takes an idle item first, then creates a new one while size is
 * below capacity, and otherwise returns null, so callers must handle a null item.
 */
package com.huawei.gaussdb.jdbc.trace;

import java.util.ArrayDeque;

public class TraceItemPool {
    final ArrayDeque<TraceItem> idleQueue;
    final TraceItemFactory factory;
    int size;
    int capacity;

    TraceItemPool() {
        idleQueue = new ArrayDeque<>();
        factory = new TraceItemFactory();
    }

    public TraceItem createTraceItem(TraceStatus level, String query) {
        // A reused item is reset to the requested level because it may have been created at a
        // different one.
        TraceItem res = idleQueue.poll();
        if (res == null) {
            if (size < capacity) {
                res = factory.createTraceItem(level, query);
                ++size;
                return res;
            }
            return null;
        }
        res.reset(level);
        res.setQuery(query);
        return res;
    }

    public void releaseTraceItem(TraceItem item) {
        // An item is kept for reuse only while the idle queue is below capacity; otherwise it is
        // not kept.
        if (item != null && (idleQueue.size() < capacity)) {
            idleQueue.add(item);
        }

        // shrink the pool when fewer than a quarter of its items are in use
        if (size - idleQueue.size() < size / 4) {
            // For example, with size 8 and 7 idle items, 1 in use is below 8/4 = 2, so 4 idle
            // items are dropped and size becomes 4.
            int removedCount = size / 2;
            for (int i = 0; i < removedCount; ++i) {
                idleQueue.remove();
                --size;
            }
        }
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public String toString() {
        return "TraceItemPool{"
                + "idleQueue=" + idleQueue
                + ", factory=" + factory
                + '}';
    }
}
