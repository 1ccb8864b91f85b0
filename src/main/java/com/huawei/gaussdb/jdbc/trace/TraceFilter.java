/*
 * Decides whether a trace item counts as slow by comparing its driver time against a threshold.
 */
package com.huawei.gaussdb.jdbc.trace;

import java.util.concurrent.TimeUnit;

public class TraceFilter {
    private long threshold;
    private TimeUnit timeUnit;

    private static final int THRESHOLD = 0;

    public TraceFilter() {
        this(THRESHOLD, TimeUnit.MILLISECONDS);
    }

    public TraceFilter(long threshold, TimeUnit unit) {
        this.threshold = threshold;
        this.timeUnit = unit;
    }

    public void setThreshold(long threshold, TimeUnit unit) {
        this.threshold = threshold;
        this.timeUnit = unit;
    }

    public boolean isSlowTraceItem(TraceItem traceItem) {
        // The threshold is converted to microseconds, so driver time is treated as microseconds.
        // For example, 5 ms becomes 5000, and an item taking 5000 or more counts as slow. The
        // default of 0 marks every item with non-negative driver time as slow.
        return traceItem.getDriverTime() >= TimeUnit.MICROSECONDS.convert(threshold, timeUnit);
    }

    @Override
    public String toString() {
        return "TraceFilter{" +
                "threshold=" + threshold +
                ", timeUnit=" + timeUnit +
                '}';
    }
}
