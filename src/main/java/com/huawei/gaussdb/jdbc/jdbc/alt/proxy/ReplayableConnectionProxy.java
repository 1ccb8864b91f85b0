/*
 * Presents a BaseConnection that forwards each public method to a wrapped delegate connection, and
 * extends ReplayableConnection so it can be used where that type is expected. Some calls hand back
 * statements, callable and prepared statements, query result sets, objects from getObject, the
 * replication API or unwrap results; these route the delegate's return value through the shared
 * ProxyFactory before returning it, so callers get the factory's output rather than the raw
 * object. All other calls, including transaction control, close, savepoints and metadata, return
 * the delegate's value or effect unchanged. The only state kept is the delegate and the factory.
 */
package com.huawei.gaussdb.jdbc.jdbc.alt.proxy;

import com.huawei.gaussdb.jdbc.core.BaseConnection;
import com.huawei.gaussdb.jdbc.jdbc.AutoSave;
import com.huawei.gaussdb.jdbc.jdbc.PreferQueryMode;
import com.huawei.gaussdb.jdbc.jdbc.ProxyFactory;
import com.huawei.gaussdb.jdbc.jdbc.alt.enums.FanEventType;
import com.huawei.gaussdb.jdbc.jdbc.alt.replay.ReplayableConnection;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ReplayableConnectionProxy extends ReplayableConnection implements BaseConnection {

    /**
     * Connection that receives every forwarded call. The constructor sets it, and nothing in this
     * class reassigns it, although the field is not final.
     */
    private BaseConnection delegate;

    /**
     * Factory applied to the statement, result set, object, replication and unwrap results.
     * Because it is final, a single factory serves the connection for its whole lifetime.
     */
    private final ProxyFactory proxyFactory;

    /**
     * Stores both references as given, with no null check. A null delegate shows up as a
     * NullPointerException on the first forwarded call, and a null factory only on a call whose
     * result is proxied.
     */
    public ReplayableConnectionProxy(BaseConnection delegate, ProxyFactory proxyFactory) {
        this.delegate = delegate;
        this.proxyFactory = proxyFactory;
    }

    /**
     * Passes the executor straight to the delegate. Like most methods here that return neither a
     * statement nor a result set, it adds no behaviour of its own.
     */
    public void abort(java.util.concurrent.Executor executor)
            throws SQLException {
        delegate.abort(executor);
    }

    public void addDataType(String type, Class<? extends com.huawei.gaussdb.jdbc.util.PGobject> klass)
            throws SQLException {
        delegate.addDataType(type, klass);
    }

    public void addDataType(String type, String name) {
        delegate.addDataType(type, name);
    }

    public void addTimerTask(java.util.TimerTask timerTask, long milliSeconds) {
        delegate.addTimerTask(timerTask, milliSeconds);
    }

    public boolean binaryTransferSend(int oid) {
        return delegate.binaryTransferSend(oid);
    }

    public void cancelQuery()
            throws SQLException {
        delegate.cancelQuery();
    }

    public void cleanStreamQueryExecutor() {
        delegate.cleanStreamQueryExecutor();
    }

    public void clearWarnings()
            throws SQLException {
        delegate.clearWarnings();
    }

    /**
     * Closes the delegate directly. This class keeps no record of statements or result sets
     * obtained earlier through the factory, so it does nothing further to them.
     */
    public void close()
            throws SQLException {
        delegate.close();
    }

    /**
     * Commit, and both rollback overloads below, go straight to the delegate and record nothing in
     * this class.
     */
    public void commit()
            throws SQLException {
        delegate.commit();
    }

    /**
     * Arrays, LOBs, SQLXML and structs are returned from the delegate as is, unlike statements.
     * Only the methods named in the overview pass through the factory.
     */
    public java.sql.Array createArrayOf(String typeName, Object elements)
            throws SQLException {
        return delegate.createArrayOf(typeName, elements);
    }

    public java.sql.Array createArrayOf(String typeName, Object[] elements)
            throws SQLException {
        return delegate.createArrayOf(typeName, elements);
    }

    public java.sql.Blob createBlob()
            throws SQLException {
        return delegate.createBlob();
    }

    public java.sql.Clob createClob()
            throws SQLException {
        return delegate.createClob();
    }

    public java.sql.NClob createNClob()
            throws SQLException {
        return delegate.createNClob();
    }

    /**
     * The CachedQuery the delegate builds for the SQL, escape flag, parameterized flag and column
     * names is returned unproxied.
     */
    public com.huawei.gaussdb.jdbc.core.CachedQuery createQuery(String sql, boolean escaped, boolean isParameterized, String[] columnNames)
            throws SQLException {
        return delegate.createQuery(sql, escaped, isParameterized, columnNames);
    }

    public java.sql.SQLXML createSQLXML()
            throws SQLException {
        return delegate.createSQLXML();
    }

    /**
     * Each createStatement overload first builds the statement on the delegate, then passes it to
     * proxyFactory.proxyFor and casts the result to Statement. If the factory returned an object
     * that does not implement Statement, the cast would throw ClassCastException.
     */
    public java.sql.Statement createStatement()
            throws SQLException {
        return (java.sql.Statement) proxyFactory.proxyFor(delegate.createStatement());
    }

    public java.sql.Statement createStatement(int resultSetType, int resultSetConcurrency)
            throws SQLException {
        return (java.sql.Statement) proxyFactory.proxyFor(delegate.createStatement(resultSetType, resultSetConcurrency));
    }

    public java.sql.Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {
        return (java.sql.Statement) proxyFactory.proxyFor(delegate.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability));
    }

    public java.sql.Struct createStruct(String typeName, Object[] attributes)
            throws SQLException {
        return delegate.createStruct(typeName, attributes);
    }

    public boolean enableGaussArrayAndStruct() {
        return delegate.enableGaussArrayAndStruct();
    }

    public boolean enableSmartRoute()
            throws SQLException {
        return delegate.enableSmartRoute();
    }

    public byte[] encodeString(String str)
            throws SQLException {
        return delegate.encodeString(str);
    }

    public String escapeIdentifier(String identifier)
            throws SQLException {
        return delegate.escapeIdentifier(identifier);
    }

    public String escapeLiteral(String literal)
            throws SQLException {
        return delegate.escapeLiteral(literal);
    }

    public String escapeString(String str)
            throws SQLException {
        return delegate.escapeString(str);
    }

    /**
     * The query runs on the delegate first, and only the resulting ResultSet goes through the
     * factory. A failure in the query therefore surfaces before the factory is ever called.
     */
    public java.sql.ResultSet execSQLQuery(String s)
            throws SQLException {
        return (ResultSet) proxyFactory.proxyFor(delegate.execSQLQuery(s));
    }

    public java.sql.ResultSet execSQLQuery(String s, int resultSetType, int resultSetConcurrency)
            throws SQLException {
        return (ResultSet) proxyFactory.proxyFor(delegate.execSQLQuery(s, resultSetType, resultSetConcurrency));
    }

    /**
     * Returns nothing, so unlike execSQLQuery there is no result to route through the factory.
     */
    public void execSQLUpdate(String s)
            throws SQLException {
        delegate.execSQLUpdate(s);
    }

    public boolean getAutoCommit()
            throws SQLException {
        return delegate.getAutoCommit();
    }

    public AutoSave getAutosave() {
        return delegate.getAutosave();
    }

    public String getCatalog()
            throws SQLException {
        return delegate.getCatalog();
    }

    public java.util.Properties getClientInfo()
            throws SQLException {
        return delegate.getClientInfo();
    }

    public String getClientInfo(String name)
            throws SQLException {
        return delegate.getClientInfo(name);
    }

    public com.huawei.gaussdb.jdbc.jdbc.clientlogic.ClientLogic getClientLogic() {
        return delegate.getClientLogic();
    }

    public com.huawei.gaussdb.jdbc.CompatibilityModeEnum getCompatibilityMode() {
        return delegate.getCompatibilityMode();
    }

    public com.huawei.gaussdb.jdbc.copy.CopyManager getCopyAPI()
            throws SQLException {
        return delegate.getCopyAPI();
    }

    public int getDefaultFetchSize() {
        return delegate.getDefaultFetchSize();
    }

    public com.huawei.gaussdb.jdbc.core.Encoding getEncoding()
            throws SQLException {
        return delegate.getEncoding();
    }

    public com.huawei.gaussdb.jdbc.fastpath.Fastpath getFastpathAPI()
            throws SQLException {
        return delegate.getFastpathAPI();
    }

    public com.huawei.gaussdb.jdbc.util.LruCache getFieldMetadataCache() {
        return delegate.getFieldMetadataCache();
    }

    public int getHoldability()
            throws SQLException {
        return delegate.getHoldability();
    }

    public com.huawei.gaussdb.jdbc.largeobject.LargeObjectManager getLargeObjectAPI()
            throws SQLException {
        return delegate.getLargeObjectAPI();
    }

    public com.huawei.gaussdb.jdbc.log.Log getLogger() {
        return delegate.getLogger();
    }

    /**
     * DatabaseMetaData comes from the delegate and skips the factory, so metadata objects are not
     * proxied even though statements are.
     */
    public java.sql.DatabaseMetaData getMetaData()
            throws SQLException {
        return delegate.getMetaData();
    }

    public java.util.Set getMySqlCompatibilityTags() {
        return delegate.getMySqlCompatibilityTags();
    }

    public int getNetworkTimeout()
            throws java.sql.SQLException {
        return delegate.getNetworkTimeout();
    }

    public com.huawei.gaussdb.jdbc.PGNotification[] getNotifications()
            throws SQLException {
        return delegate.getNotifications();
    }

    public com.huawei.gaussdb.jdbc.PGNotification[] getNotifications(int timeoutMillis)
            throws SQLException {
        return delegate.getNotifications(timeoutMillis);
    }

    /**
     * The delegate converts the type name, text value and bytes into an object, which is then
     * handed to proxyFactory.proxyFor. It is returned as Object with no cast, so the caller
     * receives the factory's result whatever its type.
     */
    public Object getObject(String type, String value, byte[] byteValue)
            throws SQLException {
        return proxyFactory.proxyFor(delegate.getObject(type, value, byteValue));
    }

    /**
     * Same as the three-argument overload, with the Field also passed to the delegate for the
     * conversion.
     */
    public Object getObject(String type, String value, byte[] byteValue, com.huawei.gaussdb.jdbc.core.Field field)
            throws SQLException {
        return proxyFactory.proxyFor(delegate.getObject(type, value, byteValue, field));
    }

    public java.util.Set getOracleCompatibilityTags() {
        return delegate.getOracleCompatibilityTags();
    }

    public PreferQueryMode getPreferQueryMode() {
        return delegate.getPreferQueryMode();
    }

    public int getPrepareThreshold() {
        return delegate.getPrepareThreshold();
    }

    public com.huawei.gaussdb.jdbc.core.QueryExecutor getQueryExecutor() {
        return delegate.getQueryExecutor();
    }

    /**
     * Unlike the statement methods, this one declares no checked exception. The call therefore
     * sits in a try block, and any Throwable from the delegate or the factory is rethrown
     * unchanged through rethrow.
     */
    public com.huawei.gaussdb.jdbc.replication.PGReplicationConnection getReplicationAPI() {
        try {
            // The cast to PGReplicationConnection applies to the factory's result, not to the raw
            // value the delegate returned.
            return (com.huawei.gaussdb.jdbc.replication.PGReplicationConnection) proxyFactory.proxyFor(delegate.getReplicationAPI());
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public com.huawei.gaussdb.jdbc.core.ReplicationProtocol getReplicationProtocol() {
        return delegate.getReplicationProtocol();
    }

    public com.huawei.gaussdb.jdbc.util.HostSpec getRoutedNode(com.huawei.gaussdb.jdbc.core.Query query, com.huawei.gaussdb.jdbc.core.ParameterList parameterList)
            throws SQLException {
        return delegate.getRoutedNode(query, parameterList);
    }

    public String getSchema()
            throws SQLException {
        return delegate.getSchema();
    }

    public String getSocketAddress() {
        return delegate.getSocketAddress();
    }

    public boolean getStandardConformingStrings() {
        return delegate.getStandardConformingStrings();
    }

    public boolean getStringVarcharFlag() {
        return delegate.getStringVarcharFlag();
    }

    public boolean getStripTrailingZeros() {
        return delegate.getStripTrailingZeros();
    }

    public com.huawei.gaussdb.jdbc.jdbc.TimestampUtils getTimestampUtils() {
        return delegate.getTimestampUtils();
    }

    public int getTransactionIsolation()
            throws SQLException {
        return delegate.getTransactionIsolation();
    }

    public com.huawei.gaussdb.jdbc.core.TransactionState getTransactionState() {
        return delegate.getTransactionState();
    }

    public com.huawei.gaussdb.jdbc.core.TypeInfo getTypeInfo() {
        return delegate.getTypeInfo();
    }

    public java.util.Map<String, Class<?>> getTypeMap()
            throws SQLException {
        return delegate.getTypeMap();
    }

    public java.sql.SQLWarning getWarnings()
            throws SQLException {
        return delegate.getWarnings();
    }

    public com.huawei.gaussdb.jdbc.xml.PGXmlFactoryFactory getXmlFactoryFactory()
            throws SQLException {
        return delegate.getXmlFactoryFactory();
    }

    /**
     * hasLock, lock and unlock all reach the same delegate. The lock state lives entirely in the
     * delegate, and this class holds no lock of its own.
     */
    public boolean hasLock() {
        return delegate.hasLock();
    }

    public boolean haveMinimumServerVersion(int ver) {
        return delegate.haveMinimumServerVersion(ver);
    }

    public boolean haveMinimumServerVersion(com.huawei.gaussdb.jdbc.core.Version ver) {
        return delegate.haveMinimumServerVersion(ver);
    }

    public void initStreamQueryExecutor() {
        delegate.initStreamQueryExecutor();
    }

    public boolean isAFunctionsCompatible() {
        return delegate.isAFunctionsCompatible();
    }

    public boolean isBatchInsert() {
        return delegate.isBatchInsert();
    }

    public boolean isClosed() {
        return delegate.isClosed();
    }

    public boolean isCloudNative() {
        return delegate.isCloudNative();
    }

    public boolean isColumnSanitiserDisabled() {
        return delegate.isColumnSanitiserDisabled();
    }

    public boolean isEnableObjectTypeConv() {
        return delegate.isEnableObjectTypeConv();
    }

    public boolean isEnableStreamingQuery() {
        return delegate.isEnableStreamingQuery();
    }

    public boolean isMCompatible() {
        return delegate.isMCompatible();
    }

    public boolean isMFunctionsCompatible() {
        return delegate.isMFunctionsCompatible();
    }

    public boolean isOracleCompatible() {
        return delegate.isOracleCompatible();
    }

    public boolean isParseCandidatesByDomain() {
        return delegate.isParseCandidatesByDomain();
    }

    public boolean isReadOnly()
            throws SQLException {
        return delegate.isReadOnly();
    }

    public boolean isSetFloat() {
        return delegate.isSetFloat();
    }

    public boolean isUseGsClobBlobClass() {
        return delegate.isUseGsClobBlobClass();
    }

    public boolean isValid(int timeout)
            throws java.sql.SQLException {
        return delegate.isValid(timeout);
    }

    /**
     * Answers by asking the delegate, not this proxy, so the result describes what the delegate
     * wraps.
     */
    public boolean isWrapperFor(Class<?> iface)
            throws SQLException {
        return delegate.isWrapperFor(iface);
    }

    public boolean isYearAsDateType() {
        return delegate.isYearAsDateType();
    }

    public void lock() {
        delegate.lock();
    }

    public void migrateIfNeed() {
        delegate.migrateIfNeed();
    }

    public String nativeSQL(String sql)
            throws SQLException {
        return delegate.nativeSQL(sql);
    }

    public boolean needMigrate() {
        return delegate.needMigrate();
    }

    /**
     * Each prepareCall overload passes its SQL and result set options straight to the delegate,
     * then returns the factory's result cast to CallableStatement.
     */
    public java.sql.CallableStatement prepareCall(String sql)
            throws SQLException {
        return (CallableStatement) proxyFactory.proxyFor(delegate.prepareCall(sql));
    }

    public java.sql.CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
            throws SQLException {
        return (CallableStatement) proxyFactory.proxyFor(delegate.prepareCall(sql, resultSetType, resultSetConcurrency));
    }

    public java.sql.CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {
        return (CallableStatement) proxyFactory.proxyFor(delegate.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability));
    }

    /**
     * All six prepareStatement overloads follow one pattern. The delegate prepares the statement
     * using the given generated-key flag, result set options, column indexes or column names, and
     * the factory's result is then cast to PreparedStatement.
     */
    public PreparedStatement prepareStatement(String sql)
            throws SQLException {
        return (PreparedStatement) proxyFactory.proxyFor(delegate.prepareStatement(sql));
    }

    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
            throws SQLException {
        return (PreparedStatement) proxyFactory.proxyFor(delegate.prepareStatement(sql, autoGeneratedKeys));
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
            throws SQLException {
        return (PreparedStatement) proxyFactory.proxyFor(delegate.prepareStatement(sql, resultSetType, resultSetConcurrency));
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {
        return (PreparedStatement) proxyFactory.proxyFor(delegate.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability));
    }

    public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
            throws SQLException {
        return (PreparedStatement) proxyFactory.proxyFor(delegate.prepareStatement(sql, columnIndexes));
    }

    public PreparedStatement prepareStatement(String sql, String[] columnNames)
            throws SQLException {
        return (PreparedStatement) proxyFactory.proxyFor(delegate.prepareStatement(sql, columnNames));
    }

    public void purgeTimerTasks() {
        delegate.purgeTimerTasks();
    }

    public void releaseSavepoint(java.sql.Savepoint savepoint)
            throws SQLException {
        delegate.releaseSavepoint(savepoint);
    }

    public void resetStatement() {
        delegate.resetStatement();
    }

    public void rollback()
            throws SQLException {
        delegate.rollback();
    }

    public void rollback(java.sql.Savepoint savepoint)
            throws SQLException {
        delegate.rollback(savepoint);
    }

    public void setAutoCommit(boolean autoCommit)
            throws SQLException {
        delegate.setAutoCommit(autoCommit);
    }

    public void setAutosave(AutoSave autoSave) {
        delegate.setAutosave(autoSave);
    }

    public void setCatalog(String catalog)
            throws SQLException {
        delegate.setCatalog(catalog);
    }

    public void setClientInfo(String name, String value)
            throws java.sql.SQLClientInfoException {
        delegate.setClientInfo(name, value);
    }

    public void setClientInfo(java.util.Properties properties)
            throws java.sql.SQLClientInfoException {
        delegate.setClientInfo(properties);
    }

    public void setDefaultFetchSize(int fetchSize)
            throws SQLException {
        delegate.setDefaultFetchSize(fetchSize);
    }

    public void setFlushCacheOnDeallocate(boolean flushCacheOnDeallocate) {
        delegate.setFlushCacheOnDeallocate(flushCacheOnDeallocate);
    }

    public void setHoldability(int holdability)
            throws SQLException {
        delegate.setHoldability(holdability);
    }

    public void setNetworkTimeout(java.util.concurrent.Executor executor, int milliseconds)
            throws java.sql.SQLException {
        delegate.setNetworkTimeout(executor, milliseconds);
    }

    public void setPrepareThreshold(int newThreshold) {
        delegate.setPrepareThreshold(newThreshold);
    }

    public void setReadOnly(boolean readOnly)
            throws SQLException {
        delegate.setReadOnly(readOnly);
    }

    /**
     * Savepoints come from the delegate unproxied. A Savepoint later passed to releaseSavepoint or
     * rollback therefore reaches the delegate as the same object it created.
     */
    public java.sql.Savepoint setSavepoint()
            throws SQLException {
        return delegate.setSavepoint();
    }

    public java.sql.Savepoint setSavepoint(String name)
            throws SQLException {
        return delegate.setSavepoint(name);
    }

    public void setSchema(String schema)
            throws SQLException {
        delegate.setSchema(schema);
    }

    public void setTransactionIsolation(int level)
            throws SQLException {
        delegate.setTransactionIsolation(level);
    }

    public void setTypeMap(java.util.Map<String, Class<?>> map)
            throws SQLException {
        delegate.setTypeMap(map);
    }

    /**
     * Switches the delegate's query executor to the given host. Objects already returned through
     * the factory are not revisited here.
     */
    public void switchQueryExecutor(com.huawei.gaussdb.jdbc.util.HostSpec hostSpec)
            throws SQLException {
        delegate.switchQueryExecutor(hostSpec);
    }

    public com.huawei.gaussdb.jdbc.core.QueryExecutor tacGetQueryExecutor() {
        return delegate.tacGetQueryExecutor();
    }

    /**
     * The event goes to the delegate unchanged, and this class adds no handling of its own.
     */
    public void triggerFanCallback(FanEventType event) {
        delegate.triggerFanCallback(event);
    }

    public void unlock() {
        delegate.unlock();
    }

    /**
     * The delegate resolves the interface first, and its result is then routed through the
     * factory, so unwrap yields the factory's output. Because the parameter is a raw Class, the
     * return type gets no generic check.
     */
    public Object unwrap(Class iface)
            throws SQLException {
        return proxyFactory.proxyFor(delegate.unwrap(iface));
    }

    // Rethrows any throwable without having to declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased, so no conversion happens at runtime: a checked exception such as
        // SQLException leaves getReplicationAPI as itself, even though that method declares none.
        throw (T) thrown;
    }
}
