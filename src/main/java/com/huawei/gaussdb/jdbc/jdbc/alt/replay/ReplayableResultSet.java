/*
 * Hooks the updateAsciiStream, updateBinaryStream and updateObject overloads of any
 * java.sql.ResultSet. Each @Pre method forwards a fixed name to invalidateUalt. invalidateUalt
 * goes from the result set to its statement and then to its connection, and requires that
 * connection to be a BaseConnection. It then calls
 * setUaltTxnExpiredWithUnsupportedMethodName(true, name) on the connection's query executor.
 */
package com.huawei.gaussdb.jdbc.jdbc.alt.replay;

import com.huawei.gaussdb.jdbc.core.BaseConnection;
import com.huawei.gaussdb.jdbc.core.QueryExecutor;
import com.huawei.gaussdb.jdbc.jdbc.alt.proxy.annotation.Methods;
import com.huawei.gaussdb.jdbc.jdbc.alt.proxy.annotation.Pre;
import com.huawei.gaussdb.jdbc.jdbc.alt.proxy.annotation.ProxyFor;
import com.huawei.gaussdb.jdbc.jdbc.alt.proxy.annotation.Signature;
import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

@ProxyFor(ResultSet.class)
public class ReplayableResultSet implements Replayable {
    private static final Log LOGGER = Logger.getLogger(ReplayableReplicationConnection.class.getName());

    @Override
    public void invalidateUalt(Object proxy, String methodName) throws SQLException {
        // Any ResultSet implementation passes; other objects get an SQLException naming their
        // class, and a null proxy throws NullPointerException at getClass().
        if (!(proxy instanceof ResultSet)) {
            throw new SQLException(String.format("invalid proxy %s", proxy.getClass().getName()));
        }

        ResultSet resultSet = (ResultSet) proxy;

        // The executor is found through the statement that produced the result set, so both
        // getStatement() and getConnection() must succeed; their SQLExceptions propagate
        // unchanged.
        Statement statement = resultSet.getStatement();
        Connection connection = statement.getConnection();

        // A connection that is not a BaseConnection is rejected with a message naming the result
        // set's class, not the connection's.
        if (!(connection instanceof BaseConnection)) {
            throw new SQLException(String.format("invalid proxy %s", proxy.getClass().getName()));
        }

        BaseConnection baseConnection = (BaseConnection) connection;
        QueryExecutor queryExecutor = baseConnection.tacGetQueryExecutor();
        queryExecutor.setUaltTxnExpiredWithUnsupportedMethodName(true, methodName);
    }

    /**
     * Only the overloads with an int length are listed, by column index or by label;
     * updateAsciiStream("col", in, 10) matches the String entry and records updateAsciiStream.
     */
    @Pre
    @Methods(signatures = {@Signature(name = "updateAsciiStream", args = {int.class, InputStream.class, int.class}),
            @Signature(name = "updateAsciiStream", args = {String.class, InputStream.class, int.class})})
    protected void preForUpdateAsciiStream(Object proxy) throws SQLException {
        this.invalidateUalt(proxy, "updateAsciiStream");
    }

    @Pre
    @Methods(signatures = {@Signature(name = "updateBinaryStream", args = {int.class, InputStream.class, int.class}),
            @Signature(name = "updateBinaryStream", args = {String.class, InputStream.class, int.class})})
    protected void preForUpdateBinaryStream(Object proxy) throws SQLException {
        this.invalidateUalt(proxy, "updateBinaryStream");
    }

    /**
     * The four updateObject overloads, by index or label, with and without an int third argument,
     * all record the single name updateObject.
     */
    @Pre
    @Methods(signatures = {@Signature(name = "updateObject", args = {int.class, Object.class}),
            @Signature(name = "updateObject", args = {int.class, Object.class, int.class}),
            @Signature(name = "updateObject", args = {String.class, Object.class}),
            @Signature(name = "updateObject", args = {String.class, Object.class, int.class})})
    protected void preForUpdateObject(Object proxy) throws SQLException {
        this.invalidateUalt(proxy, "updateObject");
    }
}
