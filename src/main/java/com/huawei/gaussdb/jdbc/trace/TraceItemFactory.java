/*
 * Builds new TraceItems for the pool and holds the current trace status, which FullLinkTrace reads
 * and writes; creating an item does not look at that status.
 */
package com.huawei.gaussdb.jdbc.trace;

class TraceItemFactory {
    protected TraceStatus status = TraceStatus.OFF;

    TraceItemFactory() {
    }

    TraceItem createTraceItem(TraceStatus level, String query) {
        TraceItem res = new TraceItem(level);
        res.setQuery(query);
        return res;
    }

    @Override
    public String toString() {
        return "TraceItemFactory{"
                + "status=" + status
                + '}';
    }
}
