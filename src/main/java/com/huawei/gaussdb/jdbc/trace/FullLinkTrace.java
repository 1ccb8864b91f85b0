/*
 * Holds one tracing context: the enabled and overcapacity flags, the slow-item filter, the ticket
 * generator, the current and previous deques of trace items, and the item pool. All parts are
 * created together by init. The trace status has no field of its own; it lives in the pool's
 * factory, so reading and setting it here is the same as reading and setting it on the pool.
 * Callers reach the shared deques and pool directly through the getters.
 */
package com.huawei.gaussdb.jdbc.trace;

import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;

import java.util.ArrayDeque;

public class FullLinkTrace {
    public static final int VERSION = 95174;
    private static Log LOGGER = Logger.getLogger(FullLinkTrace.class.getName());

    private boolean enabled;
    private boolean overcapacity;
    private TraceFilter filter;
    private TraceTicketGenerator ticketGenerator;
    private ArrayDeque<TraceItem> currTraceItems;
    private ArrayDeque<TraceItem> prevTraceItems;
    private TraceItemPool pool;

    public FullLinkTrace() {
        init();
    }

    /**
     * Starts disabled, with a zero threshold filter, empty deques and a pool whose capacity is 0
     * until set elsewhere.
     */
    private void init() {
        enabled = false;
        overcapacity = false;
        filter = new TraceFilter();
        prevTraceItems = new ArrayDeque<>();
        currTraceItems = new ArrayDeque<>();
        pool = new TraceItemPool();
        ticketGenerator = new TraceTicketGenerator();
    }

    public boolean enabled() {
        return enabled;
    }

    public void setEnabled(boolean val) {
        this.enabled = val;
    }

    public TraceTicketGenerator getTicketGenerator() {
        return ticketGenerator;
    }

    public ArrayDeque<TraceItem> getCurrTraceItems() {
        return currTraceItems;
    }

    public ArrayDeque<TraceItem> getPrevTraceItems() {
        return prevTraceItems;
    }

    public TraceItemPool getTraceItemPool() {
        return pool;
    }

    public TraceFilter getFilter() {
        return filter;
    }

    /**
     * Reads through to the factory, so a status set here is seen by any code holding the same
     * pool, and the reverse.
     */
    public TraceStatus getTraceStatus() {
        return pool.factory.status;
    }

    public void setTraceStatus(TraceStatus status) {
        pool.factory.status = status;
    }

    public boolean isOvercapacity() {
        return overcapacity;
    }

    public void setOvercapacity(boolean val) {
        this.overcapacity = val;
    }

    @Override
    public String toString() {
        return "FullLinkTrace{"
                + "enabled=" + enabled
                + ", filter=" + filter
                + ", ticketGenerator=" + ticketGenerator
                + ", currTraceItems=" + currTraceItems
                + ", prevTraceItems=" + prevTraceItems
                + ", pool=" + pool
                + '}';
    }
}
