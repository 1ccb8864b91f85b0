/*
 * Hooks the stream, LOB and generic-object parameter setters of a prepared statement. Five @Pre
 * methods, each bound to three listed overloads, pass a fixed method name to invalidateUalt.
 * invalidateUalt gets the statement's connection and requires it to be a BaseConnection. It then
 * calls setUaltTxnExpiredWithUnsupportedMethodName(true, name) on that connection's query
 * executor.
 */
package com.huawei.gaussdb.jdbc.jdbc.alt.replay;

import com.huawei.gaussdb.jdbc.core.BaseConnection;
import com.huawei.gaussdb.jdbc.core.QueryExecutor;
import com.huawei.gaussdb.jdbc.jdbc.GsPreparedStatement;
import com.huawei.gaussdb.jdbc.jdbc.alt.proxy.annotation.Methods;
import com.huawei.gaussdb.jdbc.jdbc.alt.proxy.annotation.Pre;
import com.huawei.gaussdb.jdbc.jdbc.alt.proxy.annotation.ProxyFor;
import com.huawei.gaussdb.jdbc.jdbc.alt.proxy.annotation.Signature;
import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;

import java.io.InputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

@ProxyFor(GsPreparedStatement.class)
public class ReplayablePreparedStatement implements Replayable {
    private static final Log LOGGER = Logger.getLogger(ReplayablePreparedStatement.class.getName());

    @Override
    public void invalidateUalt(Object proxy, String methodName) throws SQLException {
        // The check uses the java.sql.PreparedStatement interface, not GsPreparedStatement, so any
        // PreparedStatement passes; a null proxy throws NullPointerException at getClass().
        if (!(proxy instanceof PreparedStatement)) {
            throw new SQLException(String.format("invalid proxy %s", proxy.getClass().getName()));
        }

        PreparedStatement preparedStatement = (PreparedStatement) proxy;
        // getConnection() declares SQLException, and any such exception propagates unchanged to
        // the caller of the hook.
        Connection connection = preparedStatement.getConnection();

        // A connection that is not a BaseConnection is rejected with the same message, which names
        // the statement's class rather than the connection's.
        if (!(connection instanceof BaseConnection)) {
            throw new SQLException(String.format("invalid proxy %s", proxy.getClass().getName()));
        }

        BaseConnection baseConnection = (BaseConnection) connection;
        QueryExecutor queryExecutor = baseConnection.tacGetQueryExecutor();

        queryExecutor.setUaltTxnExpiredWithUnsupportedMethodName(true, methodName);
    }

    /**
     * Covers setBinaryStream with no length, an int length and a long length; every variant
     * records the single name setBinaryStream, so the recorded name carries no length information.
     */
    @Pre
    @Methods(signatures = {@Signature(name = "setBinaryStream", args = {int.class, InputStream.class}),
            @Signature(name = "setBinaryStream", args = {int.class, InputStream.class, int.class}),
            @Signature(name = "setBinaryStream", args = {int.class, InputStream.class, long.class})})
    protected void preForSetBinaryStream(Object proxy) throws SQLException {
        this.invalidateUalt(proxy, "setBinaryStream");
    }

    /**
     * setBlob is bound both for InputStream inputs and for an existing Blob value.
     */
    @Pre
    @Methods(signatures = {@Signature(name = "setBlob", args = {int.class, InputStream.class}),
            @Signature(name = "setBlob", args = {int.class, InputStream.class, long.class}),
            @Signature(name = "setBlob", args = {int.class, Blob.class})})
    protected void preForSetBlob(Object proxy) throws SQLException {
        this.invalidateUalt(proxy, "setBlob");
    }

    @Pre
    @Methods(signatures = {@Signature(name = "setCharacterStream", args = {int.class, Reader.class}),
            @Signature(name = "setCharacterStream", args = {int.class, Reader.class, int.class}),
            @Signature(name = "setCharacterStream", args = {int.class, Reader.class, long.class})})
    protected void preForSetCharacterStream(Object proxy) throws SQLException {
        this.invalidateUalt(proxy, "setCharacterStream");
    }

    /**
     * As with setBlob, setClob is bound for Reader inputs with and without a length, and for a
     * Clob value.
     */
    @Pre
    @Methods(signatures = {@Signature(name = "setClob", args = {int.class, Reader.class}),
            @Signature(name = "setClob", args = {int.class, Reader.class, long.class}),
            @Signature(name = "setClob", args = {int.class, Clob.class})})
    protected void preForSetClob(Object proxy) throws SQLException {
        this.invalidateUalt(proxy, "setClob");
    }

    /**
     * Only these three setObject overloads are bound; for example, setObject(1, value,
     * Types.VARCHAR) matches the (int, Object, int) entry and records setObject.
     */
    @Pre
    @Methods(signatures = {@Signature(name = "setObject", args = {int.class, Object.class}),
            @Signature(name = "setObject", args = {int.class, Object.class, int.class}),
            @Signature(name = "setObject", args = {int.class, Object.class, int.class, int.class})})
    protected void preForSetObject(Object proxy) throws SQLException {
        this.invalidateUalt(proxy, "setObject");
    }
}
