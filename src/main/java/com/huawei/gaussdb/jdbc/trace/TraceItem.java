/*
 * Records the timing of one traced request: a trace id, a ticket number, the query text, three
 * driver timestamps, and, at level L1 or above, a TraceRecord of per-message send and receive
 * timestamps. Items are meant for reuse. Reset clears every field and creates or drops the
 * TraceRecord to match the new level, so an item taken from a pool carries nothing from its
 * previous use. The binary form written by sendBytes is the basic fields followed by the record,
 * and size reports its length in bytes.
 */
package com.huawei.gaussdb.jdbc.trace;

import com.huawei.gaussdb.jdbc.core.PGStream;
import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;

import java.io.IOException;

public class TraceItem {
    private static final Log LOGGER = Logger.getLogger(TraceItem.class.getName());
    private String traceId;
    private int ticket;
    private long driverStartTime;
    private long driverWaitResponse;
    private long driverFinishTime;
    private TraceRecord traceRecord;
    private String query;

    public TraceItem(TraceStatus level) {
        // Enum compareTo follows declaration order, so any status declared at or after L1 gets a
        // record. Below L1 the record stays null and the set*TraceRecord calls do nothing.
        traceRecord = level.compareTo(TraceStatus.L1) >= 0 ? new TraceRecord() : null;
        traceId = null;
    }

    public void setSendTraceRecord(char k, long timestamp) {
        if (this.traceRecord != null) {
            this.traceRecord.putSend(k, timestamp);
        }
    }

    public void setRecvTraceRecord(char k, long timestamp) {
        if (this.traceRecord != null) {
            this.traceRecord.putRecv(k, timestamp);
        }
    }

    public void setDriverStartTime(long timestamp) {
        this.driverStartTime = timestamp;
    }

    public void setDriverWaitResponse(long timestamp) {
        this.driverWaitResponse = timestamp;
    }

    public void setDriverFinishTime(long timestamp) {
        this.driverFinishTime = timestamp;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public void setTicket(int ticket) {
        this.ticket = ticket;
    }

    public int getTicket() {
        return ticket;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * Elapsed time from start to finish. It is negative if the finish time was never set while the
     * start time was.
     */
    public long getDriverTime() {
        return this.driverFinishTime - this.driverStartTime;
    }

    @Override
    public String toString() {
        return "TraceItem{"
                + "traceId=" + traceId
                + ", ticket=" + ticket
                + ", driverStartTime=" + driverStartTime
                + ", driverWaitResponse=" + driverWaitResponse
                + ", driverFinishTime=" + driverFinishTime
                + ", traceRecord=" + traceRecord
                + ", query='" + query
                + '}';
    }

    /**
     * The order here must match whatever reads the stream: ticket and timestamps first, then the
     * record only when one exists. The reader must know the level to tell whether a record
     * follows.
     */
    public void sendBytes(PGStream stream) throws IOException {
        sendBasicBytes(stream);
        if (traceRecord != null) {
            traceRecord.sendBytes(stream);
        }
    }

    public int size() {
        // ticket plus three timestamps, as written by sendBasicBytes
        return Integer.BYTES + 3 * Long.BYTES + (traceRecord != null ? traceRecord.size() : 0);
    }

    private void sendBasicBytes(PGStream stream) throws IOException {
        stream.sendInteger4(ticket);
        stream.sendInteger8(this.driverStartTime);
        stream.sendInteger8(this.driverWaitResponse);
        stream.sendInteger8(this.driverFinishTime);
    }

    /**
     * Zeroes everything, including the ticket and trace id. When the level stays at L1 or above,
     * the existing record is cleared and reused rather than reallocated.
     */
    public void reset(TraceStatus level) {
        this.traceId = null;
        this.query = null;
        this.ticket = 0;
        this.driverStartTime = 0;
        this.driverWaitResponse = 0;
        this.driverFinishTime = 0;
        if (level.compareTo(TraceStatus.L1) >= 0) {
            if (traceRecord != null) {
                traceRecord.reset();
            } else {
                traceRecord = new TraceRecord();
            }
        } else {
            traceRecord = null;
        }
    }
}
