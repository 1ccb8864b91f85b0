package com.huawei.gaussdb.jdbc.core.v3;

import com.huawei.gaussdb.jdbc.core.PGStream;
import com.huawei.gaussdb.jdbc.core.ParameterList;
import com.huawei.gaussdb.jdbc.core.Query;
import com.huawei.gaussdb.jdbc.core.ResultCursor;
import com.huawei.gaussdb.jdbc.core.ResultHandler;
import com.huawei.gaussdb.jdbc.core.Utils;
import com.huawei.gaussdb.jdbc.jdbc.BatchResultHandler;
import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;
import com.huawei.gaussdb.jdbc.trace.FullLinkTrace;
import com.huawei.gaussdb.jdbc.trace.FullLinkTraceTrait;
import com.huawei.gaussdb.jdbc.trace.TraceItem;
import com.huawei.gaussdb.jdbc.trace.TraceStatus;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;

/**
 * QueryExecutor implementation for the V3 protocol with full link tracing.
 *
 */
public class TracedQueryExecutorImpl extends QueryExecutorImpl implements FullLinkTraceTrait {

    private static Log LOGGER = Logger
            .getLogger(TracedQueryExecutorImpl.class.getName());

    /**
     * full link trace.
     */
    protected FullLinkTrace fullLinkTrace;

    /**
     * Creates a new TracedQueryExecutorImpl.
     *
     * @param pgStream PG stream
     * @param user user name
     * @param  database database name
     * @param cancelSignalTimeout cancel signal timeout
     * @param info properties
     * @throws SQLException if something goes wrong
     */
    public TracedQueryExecutorImpl(PGStream pgStream, String user,
            String database, int cancelSignalTimeout, Properties info)
            throws SQLException {
        // The stream is already open here, so the trace object is created and attached to it
        // before any query can be sent through this executor.
        super(pgStream, user, database, cancelSignalTimeout, info);
        fullLinkTrace = new FullLinkTrace();
        pgStream.setFullLinkTrace(fullLinkTrace);
    }

    /**
     * Driver spans are only timed when tracing is enabled and the trace level is at least L0;
     * otherwise the plain path below avoids the timestamp calls.
     */
    private boolean hasDriverSpanTraced() {
        return hasFullLinkTrace() && getFullLinkTrace().getTraceStatus().compareTo(TraceStatus.L0) >= 0;
    }

    /**
     * Stamps every item already moved to the previous list, so one call can cover several
     * statements sent in the same round trip.
     */
    private void recordDriverSpan(long start, long finish) {
        for (TraceItem traceItem : getFullLinkTrace().getPrevTraceItems()) {
            traceItem.setDriverStartTime(start);
            traceItem.setDriverFinishTime(finish);
        }
    }

    /**
     * Execute batch query.
     *
     * @param queries query
     * @param parameterLists list of parameters
     * @param batchHandler batch result handler
     * @param maxRows max rows
     * @param fetchSize fetch size
     * @param flags flags
     * @throws SQLException exception
     */
    @Override
    public void executeBatch(Query[] queries, ParameterList[] parameterLists, BatchResultHandler batchHandler,
            int maxRows, int fetchSize, int flags) throws SQLException {
        // Timing wraps the whole superclass call, and the finally block records the span even when
        // execution throws.
        if (hasDriverSpanTraced()) {
            long start = Utils.getCurrentTimestamp();
            try {
                super.executeBatch(queries, parameterLists, batchHandler, maxRows, fetchSize, flags);
            } finally {
                long finish = Utils.getCurrentTimestamp();
                // record of client driver span.
                recordDriverSpan(start, finish);
            }
        } else {
            super.executeBatch(queries, parameterLists, batchHandler, maxRows, fetchSize, flags);
        }
    }

    /**
     * Execute query.
     *
     * @param query  a Query object
     * @param parameters parameter list
     * @param handler and ResultHandler
     * @param maxRows a max row number
     * @param fetchSize a fetch size
     * @param flags flag
     * @throws SQLException  an Exception
     */
    @Override
    public void execute(Query query, ParameterList parameters, ResultHandler handler, int maxRows, int fetchSize,
            int flags) throws SQLException {
        // Same timing pattern as executeBatch: the finish time is taken in finally, so failed
        // statements still get a driver span.
        if (hasDriverSpanTraced()) {
            long start = Utils.getCurrentTimestamp();
            try {
                super.execute(query, parameters, handler, maxRows, fetchSize, flags);
            } finally {
                long finish = Utils.getCurrentTimestamp();
                // record of client driver span.
                recordDriverSpan(start, finish);
            }
        } else {
            super.execute(query, parameters, handler, maxRows, fetchSize, flags);
        }
    }

    /**
     * Execute query.
     *
     * @param queries queries
     * @param parameterLists parameter list
     * @param handler and ResultHandler
     * @param maxRows a max row number
     * @param fetchSize a fetch size
     * @param flags flag
     * @throws SQLException  an Exception
     */
    @Override
    public void execute(Query[] queries, ParameterList[] parameterLists, BatchResultHandler handler, int maxRows,
            int fetchSize, int flags) throws SQLException {
        // Same timing pattern; every item in the previous list receives the same start and finish
        // pair.
        if (hasDriverSpanTraced()) {
            long start = Utils.getCurrentTimestamp();
            try {
                super.execute(queries, parameterLists, handler, maxRows, fetchSize, flags);
            } finally {
                long finish = Utils.getCurrentTimestamp();
                // record of client driver span.
                recordDriverSpan(start, finish);
            }
        } else {
            super.execute(queries, parameterLists, handler, maxRows, fetchSize, flags);
        }
    }

    /**
     * Execute resultCursor fetch operation.
     *
     * @param cursor resultCursor
     * @param handler and ResultHandler
     * @param fetchSize a fetch size
     * @throws SQLException  an Exception
     */
    @Override
    public void fetch(ResultCursor cursor, ResultHandler handler, int fetchSize) throws SQLException {
        // A fetch is timed like an execute, so cursor round trips also appear as driver spans.
        if (hasDriverSpanTraced()) {
            long start = Utils.getCurrentTimestamp();
            try {
                super.fetch(cursor, handler, fetchSize);
            } finally {
                long finish = Utils.getCurrentTimestamp();
                // record of client driver span.
                recordDriverSpan(start, finish);
            }
        } else {
            super.fetch(cursor, handler, fetchSize);
        }
    }

    /**
     * Both checks are needed because setFullLinkTrace can replace the field with null.
     */
    private boolean hasFullLinkTrace() {
        return this.fullLinkTrace != null && this.fullLinkTrace.enabled();
    }

    @Override
    protected void prepareFullLinkTrace(String sql, String traceId) throws IOException {
        // History for earlier statements is flushed before a new item is created, so the previous
        // list is empty when this statement's items later move into it.
        this.sendHistory();
        boolean hasFullLinkTrace = this.hasFullLinkTrace();
        if (hasFullLinkTrace) {
            TraceItem currTraceItem = this.fullLinkTrace.getTraceItemPool()
                    .createTraceItem(this.fullLinkTrace.getTraceStatus(), sql);
            // A null item means the pool has no room; the flag records that this statement goes
            // untraced, but a ticket is still sent.
            this.fullLinkTrace.setOvercapacity(currTraceItem == null);
            if (currTraceItem != null) {
                currTraceItem.setTraceId(traceId);
                currTraceItem.setTicket(this.fullLinkTrace.getTicketGenerator().getTicket());
                this.fullLinkTrace.getCurrTraceItems().add(currTraceItem);
            }
        }
        // The ticket message follows the history messages, so the order on the wire is history
        // first, then ticket.
        if (hasFullLinkTrace) {
            this.sendTicket();
        }
    }

    @Override
    protected void outdatedFullLinkTrace(boolean sizeFromTrace, int outdated) {
        // When sizeFromTrace is true, the count passed in is ignored and every current item is
        // moved.
        int outdatedTemp = outdated;
        if (sizeFromTrace) {
            outdatedTemp = this.fullLinkTrace.getCurrTraceItems().size();
        }
        if (this.hasFullLinkTrace()) {
            // The loop stops early if the current list runs out, so a count larger than the list
            // is harmless.
            for (; outdatedTemp > 0 && !this.fullLinkTrace.getCurrTraceItems().isEmpty(); --outdatedTemp) {
                TraceItem currTraceItem = this.fullLinkTrace.getCurrTraceItems().remove();
                this.fullLinkTrace.getPrevTraceItems().add(currTraceItem);
            }
        }
    }

    /**
     * Send full link trace history.
     *
     * @throws IOException if something goes wrong
     */
    @Override
    public void sendHistory() throws IOException {
        // Items are always removed and returned to the pool, but they are sent only when the level
        // is at least L0; below that they are dropped.
        while (this.hasFullLinkTrace() && !this.fullLinkTrace.getPrevTraceItems().isEmpty()) {
            TraceItem prevTraceItem = this.fullLinkTrace.getPrevTraceItems().remove();
            if (this.fullLinkTrace.getTraceStatus().compareTo(TraceStatus.L0) >= 0) {
                // The length field counts itself: 4 bytes of length plus the item body, excluding
                // the type byte.
                int encodedSize = 4 + prevTraceItem.size();
                // history message type '4'
                this.pgStream.sendChar(52);
                this.pgStream.sendInteger4(encodedSize);
                prevTraceItem.sendBytes(this.pgStream);
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(
                            "[" + this.getSocketAddress() + "]  FE=> History(prev_record=" + prevTraceItem + ")");
                }
            }
            // The item goes back to the pool after it is sent, so it must not be used after this
            // point.
            this.fullLinkTrace.getTraceItemPool().releaseTraceItem(prevTraceItem);
        }

    }

    private void sendTicket() throws IOException {
        // The counter is incremented on every call, so each traced statement sends a new ticket
        // value.
        final int ticket = this.fullLinkTrace.getTicketGenerator().incTicket();
        // 8 bytes: the 4-byte length itself plus the 4-byte ticket.
        final int encodedSize = 8;
        // ticket message type '5'
        this.pgStream.sendChar(53);
        this.pgStream.sendInteger4(encodedSize);
        this.pgStream.sendInteger4(ticket);
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(
                    "[" + this.getSocketAddress() + "]  FE=> Ticket(" + ticket + ")");
        }

    }

    @Override
    public FullLinkTrace getFullLinkTrace() {
        return fullLinkTrace;
    }

    @Override
    public void setFullLinkTrace(FullLinkTrace fullLinkTrace) {
        this.fullLinkTrace = fullLinkTrace;
    }
}
