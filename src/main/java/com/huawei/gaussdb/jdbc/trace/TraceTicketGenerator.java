/*
 * Hands out ticket numbers that count up from 1 and wrap after reaching the threshold. The stored
 * counter is zero-based, and getTicket adds 1. incTicket returns the current ticket and advances
 * the counter modulo the threshold.
 */
package com.huawei.gaussdb.jdbc.trace;

import java.util.Objects;

public class TraceTicketGenerator {
    private int threshold;
    private int ticket;

    public TraceTicketGenerator() {
        this(0, Integer.MAX_VALUE);
    }

    public TraceTicketGenerator(int ticket, int threshold) {
        this.ticket = ticket;
        this.threshold = threshold;
    }

    public void setTicketThreshold(int threshold) {
        this.threshold = threshold;
    }

    public int getTicketThreshold() {
        return threshold;
    }

    public int getTicket() {
        return 1 + ticket;
    }

    public int incTicket() {
        int old = getTicket();
        // With threshold 3, successive calls return 1, 2, 3, 1, and so on. With the default
        // threshold Integer.MAX_VALUE, the counter stays at or below MAX_VALUE - 1, so adding 1 in
        // getTicket never overflows.
        ticket = (ticket + 1) % threshold;
        return old;
    }

    @Override
    public String toString() {
        return "TraceTicketGenerator{"
                + "threshold=" + threshold
                + ", ticket=" + ticket
                + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o instanceof TraceTicketGenerator) {
            TraceTicketGenerator that = (TraceTicketGenerator) o;
            return threshold == that.threshold && ticket == that.ticket;
        }

        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(threshold, ticket);
    }
}
