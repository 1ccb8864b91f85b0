/*
 * Lets any ResultHandler stand in wherever a BatchResultHandler is expected. Each result-stream
 * callback is passed straight to the wrapped handler: rows, command status, progress, warnings,
 * errors and completion. The superclass's own handling of these callbacks therefore does not run.
 * The three batch summary accessors never consult the delegate and return null, so callers that
 * read generated keys or update counts from this wrapper get nothing back.
 */
package com.huawei.gaussdb.jdbc.core.v3;

import com.huawei.gaussdb.jdbc.core.Field;
import com.huawei.gaussdb.jdbc.core.Query;
import com.huawei.gaussdb.jdbc.core.ResultCursor;
import com.huawei.gaussdb.jdbc.core.ResultHandler;
import com.huawei.gaussdb.jdbc.jdbc.BatchResultHandler;

import java.math.BigInteger;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.List;

/**
 * UALTBatchResultHandlerWrapper
 */
public class UALTBatchResultHandlerWrapper extends BatchResultHandler {
    /**
     * Receives every forwarded callback; it is fixed at construction.
     */
    private final ResultHandler inner;

    /**
     * Package-private, so only code in this package can create the wrapper.
     */
    UALTBatchResultHandlerWrapper(ResultHandler delegate) {
        this.inner = delegate;
    }

    @Override
    public void handleResultRows(Query fromQuery, Field[] fields, List<byte[][]> tuples, ResultCursor cursor) {
        inner.handleResultRows(fromQuery, fields, tuples, cursor);
    }

    @Override
    public void handleCommandStatus(String status, long updateCount, long insertOID, BigInteger generateKey) {
        inner.handleCommandStatus(status, updateCount, insertOID, generateKey);
    }

    @Override
    public void secureProgress() {
        inner.secureProgress();
    }

    @Override
    public void handleWarning(SQLWarning warning) {
        inner.handleWarning(warning);
    }

    @Override
    public void handleError(SQLException newError) {
        inner.handleError(newError);
    }

    @Override
    public void handleCompletion() throws SQLException {
        inner.handleCompletion();
    }

    /**
     * Returns null without asking the delegate, and the same holds for both update-count accessors
     * below.
     */
    @Override
    public ResultSet getGeneratedKeys() {
        return null;
    }

    @Override
    public int[] getUpdateCount() {
        return null;
    }

    @Override
    public long[] getLargeUpdateCount() {
        return null;
    }
}
