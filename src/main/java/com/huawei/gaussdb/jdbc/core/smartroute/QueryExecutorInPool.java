/*
 * Wraps a QueryExecutor that lives in a SmartRouteManager pool, adds pool bookkeeping around it,
 * and passes nearly every QueryExecutor call straight through to the wrapped executor. An atomic
 * status counter moves between pooling, using and checking, so a borrower and a background
 * validity check cannot both claim the same executor. A release timestamp drives idle detection.
 * isValid runs a cached check query under a temporarily tightened network timeout. The Closeable
 * from getCloseAction hands the wrapper back to the manager, while close() shuts down the wrapped
 * executor itself.
 */
package com.huawei.gaussdb.jdbc.core.smartroute;

import com.huawei.gaussdb.jdbc.PGNotification;
import com.huawei.gaussdb.jdbc.copy.CopyOperation;
import com.huawei.gaussdb.jdbc.core.CachedQuery;
import com.huawei.gaussdb.jdbc.core.Encoding;
import com.huawei.gaussdb.jdbc.core.NativeQuery;
import com.huawei.gaussdb.jdbc.core.PGStream;
import com.huawei.gaussdb.jdbc.core.ParameterList;
import com.huawei.gaussdb.jdbc.core.Query;
import com.huawei.gaussdb.jdbc.core.QueryExecutor;
import com.huawei.gaussdb.jdbc.core.ReplicationProtocol;
import com.huawei.gaussdb.jdbc.core.ResultCursor;
import com.huawei.gaussdb.jdbc.core.ResultHandler;
import com.huawei.gaussdb.jdbc.core.ResultHandlerBase;
import com.huawei.gaussdb.jdbc.core.TransactionState;
import com.huawei.gaussdb.jdbc.core.v3.UALTBeforeReplayLastCallHook;
import com.huawei.gaussdb.jdbc.jdbc.AutoSave;
import com.huawei.gaussdb.jdbc.jdbc.BatchResultHandler;
import com.huawei.gaussdb.jdbc.jdbc.PreferQueryMode;
import com.huawei.gaussdb.jdbc.jdbc.alt.tac.TracStateObserver;
import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;
import com.huawei.gaussdb.jdbc.smartroute.QueryExecutorPoolKey;
import com.huawei.gaussdb.jdbc.smartroute.SmartRouteManager;
import com.huawei.gaussdb.jdbc.util.ExceptionUtil;
import com.huawei.gaussdb.jdbc.util.GT;
import com.huawei.gaussdb.jdbc.util.GsVersionTagEnum;
import com.huawei.gaussdb.jdbc.util.HostSpec;
import com.huawei.gaussdb.jdbc.util.PSQLException;
import com.huawei.gaussdb.jdbc.util.PSQLState;
import com.huawei.gaussdb.jdbc.util.StringUtils;

import java.io.Closeable;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds one pooled executor together with its pool key; the key lets the release callback find the
 * right pool slot.
 */
public class QueryExecutorInPool implements QueryExecutor {
    private static final Log LOGGER = Logger.getLogger(QueryExecutorInPool.class.getName());
    /**
     * Seconds allowed for the validation round trip in isInvalid; isValid converts it to
     * milliseconds.
     */
    private static final int EXECUTOR_VALID_TIMEOUT = 5;
    /**
     * Upper bound in seconds on the network timeout set during validation, whatever timeout the
     * caller passes.
     */
    private static final int EXECUTOR_VALID_MAX_TIMEOUT = 60;
    /**
     * Seconds since the last release after which isIdle reports true; compared against a
     * millisecond clock, so it is scaled by 1000.
     */
    private static final int EXECUTOR_IDLE_TIMEOUT = 120;

    /**
     * Status values kept in the status counter; USING is POOLING plus one, which is what lets
     * updateStatusToUsing claim with a single incrementAndGet.
     */
    private static final int POOLING = 0;
    private static final int USING = 1;
    private static final int CHECKING = 2;

    /**
     * Target of every delegated call; the wrapper keeps no connection state of its own beyond the
     * pool fields below.
     */
    private final QueryExecutor executor;
    private final QueryExecutorPoolKey poolKey;
    /**
     * Shared between borrowing threads and the checker; all transitions go through atomic
     * operations, never a plain read followed by a write.
     */
    private final AtomicInteger status;
    /**
     * Built once in the constructor and returned by getCloseAction, so every caller gets the same
     * release callback.
     */
    private final Closeable inPoolCloseAction;
    /**
     * Borrowed on the first validation and reused by every later one, so repeated checks do not go
     * back to the query cache.
     */
    private Query checkQuery;
    /**
     * Wall-clock milliseconds of the last release; not atomic, and written only by the constructor
     * and updateReleaseTime.
     */
    private long releaseTime;

    /**
     * A new wrapper starts in POOLING with releaseTime set to now, so isIdle stays false for the
     * first 120 seconds.
     */
    public QueryExecutorInPool(QueryExecutor executor, SmartRouteManager smartRouteManager, QueryExecutorPoolKey poolKey) {
        this.executor = executor;
        this.poolKey = poolKey;
        this.status = new AtomicInteger(POOLING);
        this.releaseTime = System.currentTimeMillis();
        // The anonymous Closeable below captures this local to reach the manager when it is
        // closed.
        SmartRouteManager finalSmartRouteManager = smartRouteManager;
        this.inPoolCloseAction = new Closeable() {
            @Override
            public void close() {
                // Passes the outer wrapper, not the anonymous Closeable, so the manager gets back
                // the same object it pooled.
                finalSmartRouteManager.releaseExecutor(getPoolKey(), QueryExecutorInPool.this);
            }
        };
    }

    /**
     * Gives direct access to the wrapped executor; calls made on it skip this wrapper entirely.
     */
    public QueryExecutor getInternalQueryExecutor() {
        return executor;
    }

    public QueryExecutorPoolKey getPoolKey() {
        return poolKey;
    }

    /**
     * This override and the plain ones after it forward arguments and results unchanged to the
     * wrapped executor; none of them read or change the pool status or the release time.
     */
    @Override
    public void executeBatch(Query[] queries, ParameterList[] parameterLists, BatchResultHandler batchHandler, int maxRows,
                             int fetchSize, int flags) throws SQLException {
        executor.executeBatch(queries, parameterLists, batchHandler, maxRows, fetchSize, flags);
    }

    @Override
    public void execute(Query query, ParameterList parameters, ResultHandler handler, int maxRows, int fetchSize,
                        int flags) throws SQLException {
        executor.execute(query, parameters, handler, maxRows, fetchSize, flags);
    }

    @Override
    public void execute(Query[] queries, ParameterList[] parameterLists, BatchResultHandler batchHandler, int maxRows,
                        int fetchSize, int flags) throws SQLException {
        executor.execute(queries, parameterLists, batchHandler, maxRows, fetchSize, flags);
    }

    @Override
    public void fetch(ResultCursor cursor, ResultHandler handler, int fetchSize) throws SQLException {
        executor.fetch(cursor, handler, fetchSize);
    }

    @Override
    public Query createSimpleQuery(String sql) throws SQLException {
        return executor.createSimpleQuery(sql);
    }

    @Override
    public boolean isReWriteBatchedInsertsEnabled() {
        return executor.isReWriteBatchedInsertsEnabled();
    }

    @Override
    public CachedQuery createQuery(String sql, boolean escapeProcessing, boolean isParameterized,
                                   String... columnNames) throws SQLException {
        return executor.createQuery(sql, escapeProcessing, isParameterized, columnNames);
    }

    @Override
    public Object createQueryKey(String sql, boolean escapeProcessing, boolean isParameterized,
                                 String... columnNames) {
        return executor.createQueryKey(sql, escapeProcessing, isParameterized, columnNames);
    }

    @Override
    public CachedQuery createQueryByKey(Object key) throws SQLException {
        return executor.createQueryByKey(key);
    }

    @Override
    public CachedQuery borrowQueryByKey(Object key) throws SQLException {
        return executor.borrowQueryByKey(key);
    }

    @Override
    public CachedQuery borrowQuery(String sql) throws SQLException {
        return executor.borrowQuery(sql);
    }

    @Override
    public CachedQuery borrowCallableQuery(String sql) throws SQLException {
        return executor.borrowCallableQuery(sql);
    }

    @Override
    public CachedQuery borrowReturningQuery(String sql, String[] columnNames) throws SQLException {
        return executor.borrowReturningQuery(sql, columnNames);
    }

    @Override
    public void releaseQuery(CachedQuery cachedQuery) {
        executor.releaseQuery(cachedQuery);
    }

    @Override
    public Query wrap(List<NativeQuery> queries) {
        return executor.wrap(queries);
    }

    @Override
    public void processNotifies() throws SQLException {
        executor.processNotifies();
    }

    @Override
    public void processNotifies(int timeoutMillis) throws SQLException {
        executor.processNotifies(timeoutMillis);
    }

    @Override
    public ParameterList createFastpathParameters(int count) {
        return executor.createFastpathParameters(count);
    }

    @Override
    public byte[] fastpathCall(int fnid, ParameterList parameters, boolean suppressBegin) throws SQLException {
        return executor.fastpathCall(fnid, parameters, suppressBegin);
    }

    @Override
    public CopyOperation startCopy(String sql, boolean suppressBegin) throws SQLException {
        return executor.startCopy(sql, suppressBegin);
    }

    @Override
    public int getProtocolVersion() {
        return executor.getProtocolVersion();
    }

    @Override
    public void setProtocolVersion(int version) {
        executor.setProtocolVersion(version);
    }

    @Override
    public String getGaussdbVersion() {
        return executor.getGaussdbVersion();
    }

    @Override
    public void setGaussdbVersion(String gaussdbVersion) {
        executor.setGaussdbVersion(gaussdbVersion);
    }

    @Override
    public void setBinaryReceiveOids(Set<Integer> oids) {
        executor.setBinaryReceiveOids(oids);
    }

    @Override
    public void setBinarySendOids(Set<Integer> oids) {
        executor.setBinarySendOids(oids);
    }

    @Override
    public boolean getIntegerDateTimes() {
        return executor.getIntegerDateTimes();
    }

    @Override
    public HostSpec getHostSpec() {
        return executor.getHostSpec();
    }

    @Override
    public String getUser() {
        return executor.getUser();
    }

    @Override
    public String getDatabase() {
        return executor.getDatabase();
    }

    @Override
    public Properties getProps() {
        return executor.getProps();
    }

    @Override
    public void sendQueryCancel() throws SQLException {
        executor.sendQueryCancel();
    }

    @Override
    public int getBackendPID() {
        return executor.getBackendPID();
    }

    /**
     * Forwarded as is; an aborted executor then reports isClosed according to the wrapped
     * executor, which makes isValid return false.
     */
    @Override
    public void abort() {
        executor.abort();
    }

    /**
     * Closes the underlying executor for good; returning it to the pool goes through
     * getCloseAction instead.
     */
    @Override
    public void close() {
        executor.close();
    }

    @Override
    public boolean isClosed() {
        return executor.isClosed();
    }

    @Override
    public String getServerVersion() {
        return executor.getServerVersion();
    }

    @Override
    public PGNotification[] getNotifications() throws SQLException {
        return executor.getNotifications();
    }

    @Override
    public SQLWarning getWarnings() {
        return executor.getWarnings();
    }

    @Override
    public int getServerVersionNum() {
        return executor.getServerVersionNum();
    }

    @Override
    public TransactionState getTransactionState() {
        return executor.getTransactionState();
    }

    @Override
    public boolean getStandardConformingStrings() {
        return executor.getStandardConformingStrings();
    }

    @Override
    public TimeZone getTimeZone() {
        return executor.getTimeZone();
    }

    @Override
    public Encoding getEncoding() {
        return executor.getEncoding();
    }

    @Override
    public String getApplicationName() {
        return executor.getApplicationName();
    }

    @Override
    public String getApplicationType() {
        return executor.getApplicationType();
    }

    @Override
    public boolean isColumnSanitiserDisabled() {
        return executor.isColumnSanitiserDisabled();
    }

    @Override
    public PreferQueryMode getPreferQueryMode() {
        return executor.getPreferQueryMode();
    }

    @Override
    public AutoSave getAutoSave() {
        return executor.getAutoSave();
    }

    @Override
    public void setAutoSave(AutoSave autoSave) {
        executor.setAutoSave(autoSave);
    }

    @Override
    public boolean willHealOnRetry(SQLException e) {
        return executor.willHealOnRetry(e);
    }

    @Override
    public void setFlushCacheOnDeallocate(boolean flushCacheOnDeallocate) {
        executor.setFlushCacheOnDeallocate(flushCacheOnDeallocate);
    }

    @Override
    public ReplicationProtocol getReplicationProtocol() {
        return executor.getReplicationProtocol();
    }

    @Override
    public int getNetworkTimeout() throws IOException {
        return executor.getNetworkTimeout();
    }

    @Override
    public void setNetworkTimeout(int milliseconds) throws IOException {
        executor.setNetworkTimeout(milliseconds);
    }

    /**
     * Reads the current socket timeout so isValid can restore it; an IOException becomes a
     * PSQLException with COMMUNICATION_ERROR state, which isValid's catch handles like any other
     * SQLException.
     */
    private int getExecutorNetworkTimeOut() throws PSQLException {
        try {
            return executor.getNetworkTimeout();
        } catch (IOException ioe) {
            ExceptionUtil.logAndThrowPSQLException(new PSQLException(GT.tr("Unable to get network timeout."),
                    PSQLState.COMMUNICATION_ERROR, ioe));
        }
        // Runs only if the helper returns instead of throwing, so a failed read yields 0.
        return 0;
    }

    /**
     * Counterpart of the getter above, with the same conversion of IOException into a
     * communication-error PSQLException.
     */
    private void setExecutorNetworkTimeOut(int milliseconds) throws PSQLException {
        try {
            executor.setNetworkTimeout(milliseconds);
        } catch (IOException ioe) {
            ExceptionUtil.logAndThrowPSQLException(new PSQLException(GT.tr("Unable to set network timeout."),
                    PSQLState.COMMUNICATION_ERROR, ioe));
        }
    }

    @Override
    public String getSocketAddress() {
        return executor.getSocketAddress();
    }

    @Override
    public void setSocketAddress(String socketAddress) {
        executor.setSocketAddress(socketAddress);
    }

    @Override
    public void setAvailability(boolean available) {
        executor.setAvailability(available);
    }

    @Override
    public String getCompatibilityMode() {
        return executor.getCompatibilityMode();
    }


    @Override
    public void setCompatibilityMode(String compatibilityMode) {
        executor.setCompatibilityMode(compatibilityMode);
    }


    @Override
    public boolean getEnableOutparamOveride() {
        return executor.getEnableOutparamOveride();
    }

    @Override
    public void setEnableOutparamOveride(boolean enableOutparamOveride) {
        executor.setEnableOutparamOveride(enableOutparamOveride);
    }

    @Override
    public Query getCommitQuery() {
        return executor.getCommitQuery();
    }

    @Override
    public Query getRollbackQuery() {
        return executor.getRollbackQuery();
    }

    @Override
    public char getLastReceivedPacketType() {
        return executor.getLastReceivedPacketType();
    }

    @Override
    public boolean disasterToleranceCluster() {
        return executor.disasterToleranceCluster();
    }

    @Override
    public void setDisasterToleranceCluster(boolean disasterToleranceCluster) {
        executor.setDisasterToleranceCluster(disasterToleranceCluster);
    }

    @Override
    public boolean useBinaryForSend(int oid) {
        return executor.useBinaryForSend(oid);
    }

    @Override
    public boolean useBinaryForReceive(int oid) {
        return executor.useBinaryForReceive(oid);
    }

    @Override
    public void setUnnamedPortalSeq(int seq) {
        executor.setUnnamedPortalSeq(seq);
    }


    /**
     * Shorthand used for pool health checks: a 5-second validation, inverted.
     */
    public boolean isInvalid() {
        return !isValid(EXECUTOR_VALID_TIMEOUT);
    }

    /**
     * Check the validity of the executor in the connection pool.
     *
     * @param timeout Time to wait for starting execution of validation sql statement.
     *
     * @return True if execution of validation sql statement succeeds before the timeout expires, or if it fails
     *         because the current transaction is aborted; Otherwise, return false.
     */
    public boolean isValid(int timeout) {
        // A closed executor fails at once, with no network traffic and no timeout change.
        if (executor.isClosed()) {
            return false;
        }
        try {
            boolean changedNetworkTimeout = false;
            // Read before any change so the finally block can put the original value back.
            int oldNetworkTimeout = getExecutorNetworkTimeOut();
            // Seconds become milliseconds, capped at 60000: timeout 5 gives 5000, timeout 100
            // gives min(100000, 60000) = 60000. The long arithmetic keeps a very large timeout
            // from overflowing before the cap is applied.
            int newNetworkTimeout = (int) Math.min(timeout * 1000L, EXECUTOR_VALID_MAX_TIMEOUT * 1000L);

            try {
                // Tightens the timeout only when the new one is positive and either no timeout was
                // set (0) or the new one is shorter. For example, old 30000 and new 5000 switches
                // to 5000, while old 3000 and new 5000 keeps 3000. A timeout of 0 or less never
                // changes anything.
                if (newNetworkTimeout > 0 && (0 == oldNetworkTimeout || newNetworkTimeout < oldNetworkTimeout)) {
                    changedNetworkTimeout = true;
                    setExecutorNetworkTimeOut(newNetworkTimeout);
                }
                // Lazily fetches the check query on first use; the field holds only the Query part
                // of the cached entry.
                if (checkQuery == null) {
                    checkQuery = executor.borrowQuery("").query;
                }
                // flags 22: suppress begin, no results, no metadata
                executor.execute(checkQuery, null, new ResultHandlerBase(), 0, 0, 22);
                // The finally block still runs before this value is returned, so the caller always
                // sees the original timeout restored when the restore succeeds.
                return true;
            } finally {
                // Restores only what was changed. If restoring throws, that PSQLException replaces
                // the pending true and is handled by the outer catch, usually giving false.
                if (changedNetworkTimeout) {
                    setExecutorNetworkTimeOut(oldNetworkTimeout);
                }
            }
        } catch (SQLException e) {
            // Logs every validation failure with sensitive details filtered out of the message,
            // including failures to read or set the timeout.
            LOGGER.error("Exception occurs when validating queryExecutorInPool. errMsg:" + StringUtils.filterSensitiveInfo(e.getMessage()));
            if (PSQLState.IN_FAILED_SQL_TRANSACTION.getState().equals(e.getSQLState())) {
                return true;
            }
            // Every other SQL state, including communication errors and timeouts, marks the
            // executor invalid.
            return false;
        }
    }

    /**
     * Restarts the idle clock that isIdle measures.
     */
    public void updateReleaseTime() {
        this.releaseTime = System.currentTimeMillis();
    }

    /**
     * Strictly greater than: released at t, a check at t + 120000 ms returns false and one at t +
     * 120001 ms returns true.
     */
    public boolean isIdle() {
        return (System.currentTimeMillis() - releaseTime) > EXECUTOR_IDLE_TIMEOUT * 1000L;
    }

    /**
     * Succeeds only when the counter goes from POOLING (0) to USING (1). From USING or CHECKING
     * the counter still increases, to 2 or 3, and false is returned.
     */
    public boolean updateStatusToUsing() {
        return this.status.incrementAndGet() == USING;
    }

    /**
     * Unconditional set: it overwrites whatever state is current, including CHECKING or a counter
     * raised by failed claims.
     */
    public void updateStatusToPooling() {
        this.status.set(POOLING);
    }

    /**
     * The checker can claim only an executor that is sitting in the pool; a borrowed executor or
     * one already being checked makes this return false.
     */
    public boolean updateStatusToChecking() {
        return this.status.compareAndSet(POOLING, CHECKING);
    }

    /**
     * Hands the executor back to the pool only if the status is still CHECKING; any other state
     * leaves it untouched and returns false.
     */
    public boolean updateStatusCheckingDone() {
        return this.status.compareAndSet(CHECKING, POOLING);
    }

    @Override
    public Object createQueryKeyWithoutReturning(String sql, boolean isEscapeProcessing, boolean isParameterized) {
        return executor.createQueryKeyWithoutReturning(sql, isEscapeProcessing, isParameterized);
    }

    @Override
    public boolean isSupportSpecialCharacter() {
        return executor.isSupportSpecialCharacter();
    }

    /**
     * Closing this handle gives the wrapper back to SmartRouteManager and leaves the wrapped
     * executor's connection open.
     */
    @Override
    public Closeable getCloseAction() {
        return inPoolCloseAction;
    }

    @Override
    public String getWorkingVersionNum() {
        return executor.getWorkingVersionNum();
    }

    @Override
    public void setWorkingVersionNum(String workingVersionNum) {
        executor.setWorkingVersionNum(workingVersionNum);
    }

    @Override
    public HostSpec getLanHostSpec() {
        return executor.getLanHostSpec();
    }

    @Override
    public void setLanHostSpec(String listenAddress) {
        executor.setLanHostSpec(listenAddress);
    }

    /**
     * Key bytes and lengths are forwarded as given; this wrapper stores no reference to them.
     */
    @Override
    public void sendOrDestroyCekInfo(int flag, int cekOid, byte[] cek, int cekLen, int cekAlgo)
            throws SQLException {
        executor.sendOrDestroyCekInfo(flag, cekOid, cek, cekLen, cekAlgo);
    }

    @Override
    public void sendInitEcdhSecureChannel(int isKeyInfo, int teeClientKeyLen, byte[] teeClientKey)
            throws SQLException {
        executor.sendInitEcdhSecureChannel(isKeyInfo, teeClientKeyLen, teeClientKey);
    }

    @Override
    public byte[] getRsaPubKey() throws SQLException {
        return executor.getRsaPubKey();
    }

    @Override
    public byte[] getEcdhKey() throws SQLException {
        return executor.getEcdhKey();
    }

    @Override
    public int getRsaPubKeyLen() throws SQLException {
        return executor.getRsaPubKeyLen();
    }

    @Override
    public int getEcdhKeyLen() throws SQLException {
        return executor.getEcdhKeyLen();
    }

    @Override
    public void setValid(boolean valid) {
        executor.setValid(valid);
    }

    @Override
    public void setInvalidReason(String invalidReason) {
        executor.setInvalidReason(invalidReason);
    }

    @Override
    public void executeReleaseMemory(int flags) throws SQLException {
        executor.executeReleaseMemory(flags);
    }

    /**
     * The occupied flag belongs to the wrapped executor and is separate from the pool status
     * counter kept here.
     */
    @Override
    public boolean isOccupied() {
        return executor.isOccupied();
    }

    @Override
    public void setOccupied(boolean occupied) {
        executor.setOccupied(occupied);
    }

    @Override
    public void resetStatement() {
        executor.resetStatement();
    }

    @Override
    public PGStream getPGStream() {
        return executor.getPGStream();
    }

    @Override
    public void setPlannedPgStream(PGStream pgStream) {
        executor.setPlannedPgStream(pgStream);
    }

    @Override
    public void setObserver(TracStateObserver observer) {
        executor.setObserver(observer);
    }

    /**
     * Post-connect work runs on the wrapped executor; no pool state is touched, so it does not
     * affect status or idle time.
     */
    @Override
    public void postConnect() throws SQLException {
        executor.postConnect();
    }

    @Override
    public boolean isUaltEnabled() {
        return executor.isUaltEnabled();
    }

    @Override
    public void setUaltEnabled(boolean unplannedAltEnabled) {
        executor.setUaltEnabled(unplannedAltEnabled);
    }

    @Override
    public void setUnplannedAltPgStream(PGStream pgStream) {
        executor.setUnplannedAltPgStream(pgStream);
    }

    @Override
    public SQLException getUaltReplayException() {
        return executor.getUaltReplayException();
    }

    @Override
    public int getUaltEpoch() {
        return executor.getUaltEpoch();
    }

    @Override
    public void ualtRegisterBeforeReplayLastCallHook(UALTBeforeReplayLastCallHook hook) {
        executor.ualtRegisterBeforeReplayLastCallHook(hook);
    }

    @Override
    public String getClientEncoding() {
        return executor.getClientEncoding();
    }

    @Override
    public void setClientEncoding(String clientEncoding) {
        executor.setClientEncoding(clientEncoding);
    }

    @Override
    public GsVersionTagEnum getGsVersionTag() {
        return executor.getGsVersionTag();
    }

    @Override
    public void setGsVersionTag(GsVersionTagEnum versionTag) {
        executor.setGsVersionTag(versionTag);
    }

    @Override
    public boolean isUaltTxnExpired() {
        return executor.isUaltTxnExpired();
    }

    @Override
    public void setUaltTxnExpired(boolean ualtTxnExpired) {
        executor.setUaltTxnExpired(ualtTxnExpired);
    }

    /**
     * Same delegation target as the other overrides, reached through an explicit this reference.
     */
    @Override
    public void setUaltTxnExpiredWithUnsupportedMethodName(boolean ualtTxnExpired, String unsupportedMethodName) {
        this.executor.setUaltTxnExpiredWithUnsupportedMethodName(ualtTxnExpired, unsupportedMethodName);
    }

    @Override
    public boolean isUaltConnExpired() {
        return executor.isUaltConnExpired();
    }

    @Override
    public void setUaltConnExpired(boolean ualtConnExpired) {
        executor.setUaltConnExpired(ualtConnExpired);
    }

    @Override
    public void sendHistory() throws IOException {
        executor.sendHistory();
    }

    @Override
    public boolean isPgCompatible() {
        return executor.isPgCompatible();
    }

    /**
     * Forwarded as is, so the flag affects later abort calls on the wrapped executor, including
     * those made through this wrapper.
     */
    @Override
    public void setSkipAbort(boolean skipAbort) {
        executor.setSkipAbort(skipAbort);
    }

}
