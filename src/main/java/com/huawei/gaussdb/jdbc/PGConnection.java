package com.huawei.gaussdb.jdbc;

import com.huawei.gaussdb.jdbc.copy.CopyManager;
import com.huawei.gaussdb.jdbc.core.QueryExecutor;
import com.huawei.gaussdb.jdbc.fastpath.Fastpath;
import com.huawei.gaussdb.jdbc.jdbc.AutoSave;
import com.huawei.gaussdb.jdbc.jdbc.PreferQueryMode;
import com.huawei.gaussdb.jdbc.jdbc.alt.enums.FanEventType;
import com.huawei.gaussdb.jdbc.largeobject.LargeObjectManager;
import com.huawei.gaussdb.jdbc.replication.PGReplicationConnection;
import com.huawei.gaussdb.jdbc.util.MySqlCompatibilityTag;
import com.huawei.gaussdb.jdbc.util.OracleCompatibilityTag;
import com.huawei.gaussdb.jdbc.util.PGobject;

import java.sql.Array;
import java.sql.SQLException;
import java.util.Set;

/**
 * This interface defines GaussDB-specific extensions to
 * java.sql.Connection. <p> To access these methods, you should cast your
 * java.sql.Connection to a PGConnection like so: <pre> Connection conn =
 * getSomeWayToGetAConnection(); // This may or may not return a
 * PGConnection PGConnection pgconn = (PGConnection)conn;
 * pgconn.setPrepareThreshold(5);</pre>
 */
@SuppressWarnings("deprecation")
public interface PGConnection {

    /**
     * create array
     *
     * @param baseType base type
     * @param array array data
     * @return array Object
     * @throws SQLException if a database-access error occurs.
     */
    Array createArrayOf(String baseType, Object array) throws SQLException;

    /**
     * Returns any notifications we have recieved since the last call to this
     * method (or since the connection opened, if this is the first call). Note
     * that this method does not wait for new notifications, so will usually
     * return an array of zero length. Use it like this:
     *
     * <pre> // process any new notifications. PGNotification notifications[] =
     * ((PGConnection)conn).getNotifications(); if (notifications != null) for
     * (int i=0;i<notifications.length;i++) System.out.println("Got notification
     * from the backend: " + notifications[i]); <p/> // wait a while before
     * checking again for new notifications Thread.sleep(500);</pre>
     *
     * @return notifications received.
     * @throws SQLException if a database-access error occurs.
     */
    PGNotification[] getNotifications() throws SQLException;

    /**
     * getNotifications.
     *
     * @param timeoutMillis timeout in milliseconds
     * @return notifications received.
     * @throws SQLException if a database-access error occurs.
     */
    PGNotification[] getNotifications(int timeoutMillis) throws SQLException;

    /**
     * GaussDB currently has a quite simple implementation of the COPY
     * operation. Data is simply streamed back and forth over the same
     * connection used for other queries. Because of this, there can only be one
     * COPY operation active on a connection at once. Anyway, to initiate COPY
     * operations you create CopyManager objects via this API and call the operations
     * you want to perform on it.
     *
     * @return CopyManager <br>CopyIn and CopyOut can be used to determine the
     * state of an in-progress copy operation in a unified manner.
     * @throws SQLException In case of several situations.
     */
    CopyManager getCopyAPI() throws SQLException;

    /**
     * This returns the large object interface for the connection. See
     * LargeObjectManager for more detailed information.
     *
     * @return LargeObjectManager object
     * @throws SQLException if a database-access error occurs.
     */
    LargeObjectManager getLargeObjectAPI() throws SQLException;

    /**
     * This method returns the Fastpath API for the current connection.
     *
     * @return Fastpath object
     * @throws SQLException if a database-access error occurs.
     * @deprecated use <a href="#getLargeObjectAPI()">getLargeObjectAPI</a>
     */
    @Deprecated
    Fastpath getFastpathAPI() throws SQLException;

    /**
     * This allows client code to add a handler for one of GaussDB's more
     * unique data types. <p> This feature is deprecated, and should be replaced
     * with the standard mapping facilities in JDBC 2
     *
     * @param type PG data type
     * @param className class name
     * @deprecated use <a href="#addDataType(String,
     * Class)">addDataType(String, Class)</a>.
     */
    @Deprecated
    void addDataType(String type, String className);

    /**
     * This allows client code to add a handler for one of GaussDB's more
     * unique data types.
     *
     * @param type PG data type
     * @param klass class
     * @throws SQLException if a database-access error occurs.
     */
    void addDataType(String type, Class<? extends PGobject> klass)
            throws SQLException;

    /**
     * How many times you must execute the query before switching
     * to PREPARE/BIND/EXECUTE. With 0 it is immediate, with 1 it is after two
     * executions.
     *
     * @param threshold Greater than 0 means switching; less than 0 means off.
     */
    void setPrepareThreshold(int threshold);

    /**
     * Returns the current PrepareThreshold.
     *
     * @return the current PrepareThreshold.
     * @see #setPrepareThreshold
     */
    int getPrepareThreshold();

    /**
     * set default fetch size.
     *
     * @param fetchSize default fetch size
     * @throws SQLException if a database-access error occurs.
     */
    void setDefaultFetchSize(int fetchSize) throws SQLException;

    /**
     * get default fetch size.
     *
     * @return default fetch size
     */
    int getDefaultFetchSize();

    /**
     * escapeIdentifier.
     *
     * @param value value
     * @return String
     * @throws SQLException if a database-access error occurs.
     */
    String escapeIdentifier(String value) throws SQLException;

    /**
     * escapeLiteral.
     *
     * @param value value
     * @return String
     * @throws SQLException if a database-access error occurs.
     */
    String escapeLiteral(String value) throws SQLException;

    /**
     * get PreferQueryMode.
     *
     * @return PreferQueryMode
     */
    PreferQueryMode getPreferQueryMode();

    /**
     * get AutoSave.
     *
     * @return AutoSave
     */
    AutoSave getAutosave();

    /**
     * set AutoSave.
     *
     * @param autosave whether auto transaction save point
     */
    void setAutosave(AutoSave autosave);

    /**
     * This returns the {@link PGReplicationConnection} interface for the
     * connection, which allows for creating replication connections.
     */
    PGReplicationConnection getReplicationAPI();

    /**
     * Whether to use parseCandidatesByDomain.
     * @return isParseCandiatesByDomain
     */
    boolean isParseCandidatesByDomain();

    /**
     * Whether to support oracle compatible, whether current datatype is oracle datatype.
     * @return isOracleCompatible()
     */
    boolean isOracleCompatible();

    /**
     * Whether to support MySQL compatible, whether current datatype is MySql datatype.
     * @return isMCompatible()
     */
    boolean isMCompatible();

    /**
     * Whether to support use gsclobblob class:
     * GsClob and GsBlob for text type process
     * @return isUseGsClobBlobClass()
     */
    boolean isUseGsClobBlobClass();

    /**
     * Whether to treat year type as java.sql.Date ranther java.lang.String
     * @return isYearAsDateType()
     */
    boolean isYearAsDateType();

    /**
     * Whether to enable use gauss array type list and gauss custom struct type.
     * @return enable list and struct
     */
    boolean enableGaussArrayAndStruct();

    /**
     * Returns the oracle type tags supported.
     *
     * @return Oracle type tags supported
     */
    Set<OracleCompatibilityTag> getOracleCompatibilityTags();

    //获取MySql兼容类型集合
    Set<MySqlCompatibilityTag> getMySqlCompatibilityTags();

    /**
     * Whether to enable streaming query
     * @return enable streaming or not
     */
    boolean isEnableStreamingQuery();

    /**
     * Whether the setFloat option is enabled
     * @return setFloat option
     */
    boolean isSetFloat();
    /**
     * lock JDBC-Level
     */
    void lock();

    /**
     * unlock JDBC-Level
     */
    void unlock();

    /**
     * Check Lock
     */
    boolean hasLock();

    // reset statement
    void resetStatement();

    /**
     * get QueryExecutor
     * @return QueryExecutor
     */
    QueryExecutor tacGetQueryExecutor();

    /**
     * trigger fan callback
     * @param fanEventType fanEventType
     */
    void triggerFanCallback(FanEventType fanEventType);

    /**
     * isBatchInsert
     * @return isBatchInsert
     */
    boolean isBatchInsert();
    /**
     * getQueryExecutor
     * @return QueryExecutor
     */
    QueryExecutor getQueryExecutor();

    /**
     * a system function compatible
     * @return aFunctionsCompatible
     */
    boolean isAFunctionsCompatible();

    /**
     * m system function compatible
     * @return mFunctionsCompatible
     */
    boolean isMFunctionsCompatible();
}
