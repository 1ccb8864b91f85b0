/*
 * Connection factory for tenant connections: it reuses the base open path but replaces how the raw
 * stream is made and which executor is built. createDatabaseStream opens the stream, applies the
 * connect-time socket timeout, and turns on SSL per the properties' SSL mode. It then sends a
 * dispatch-connection packet that carries the tenant key, token info and current term from the
 * global manager's tracker. createQueryExecutor returns a TenantQueryExecutorImpl, and
 * openConnectionImpl checks that type.
 */
package com.huawei.gaussdb.jdbc.core.tenant;

import com.huawei.gaussdb.jdbc.Driver;
import com.huawei.gaussdb.jdbc.PGProperty;
import com.huawei.gaussdb.jdbc.core.BufferedIOStreamFactory;
import com.huawei.gaussdb.jdbc.core.PGStream;
import com.huawei.gaussdb.jdbc.core.QueryExecutor;
import com.huawei.gaussdb.jdbc.core.v3.ConnectionFactoryImpl;
import com.huawei.gaussdb.jdbc.core.v3.QueryExecutorImpl;
import com.huawei.gaussdb.jdbc.jdbc.SslMode;
import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;
import com.huawei.gaussdb.jdbc.tenant.GlobalTenantManager;
import com.huawei.gaussdb.jdbc.tenant.TenantNodeTracker;
import com.huawei.gaussdb.jdbc.tenant.TenantProtocol;
import com.huawei.gaussdb.jdbc.tenant.TenantUtil;
import com.huawei.gaussdb.jdbc.tenant.data.TenantKey;
import com.huawei.gaussdb.jdbc.util.ExceptionUtil;
import com.huawei.gaussdb.jdbc.util.GT;
import com.huawei.gaussdb.jdbc.util.HostSpec;
import com.huawei.gaussdb.jdbc.util.PSQLException;
import com.huawei.gaussdb.jdbc.util.PSQLState;

import java.io.IOException;
import java.net.Socket;
import java.sql.SQLException;
import java.util.Properties;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocket;

/**
 * 租户版本connection工厂类，重新负责各个租户用户连接构造过程中的响应处理
 */
public class TenantConnectionFactoryImpl extends ConnectionFactoryImpl {
    private static Log LOGGER = Logger.getLogger(TenantConnectionFactoryImpl.class.getName());

    @Override
    public TenantQueryExecutorImpl openConnectionImpl(HostSpec[] hostSpecs, String user, String database,
                                                      Properties info) throws SQLException {
        QueryExecutor executor = super.openConnectionImpl(hostSpecs, user, database, info);
        if (!(executor instanceof TenantQueryExecutorImpl)) {
            // The executor is closed before the error is raised, so a wrongly typed executor does
            // not keep its connection open.
            executor.close();
            ExceptionUtil.logAndThrowPSQLException(new PSQLException(
                    GT.tr("Cannot create tenantQueryExecutor."), PSQLState.UNKNOWN_STATE));
        }
        return (TenantQueryExecutorImpl) executor;
    }

    /**
     * 租户环境下建链前的处理器：建立流，启用SSL并发送DispatchConn包
     * @return PGStream
     */
    @Override
    protected PGStream createDatabaseStream(SocketFactory socketFactory,
                                            BufferedIOStreamFactory streamFactory, HostSpec hostSpec,
                                            int timeout,
                                            Properties props) throws IOException, SQLException {
        PGStream pgStream = TenantProtocol.makeStream(socketFactory, streamFactory, hostSpec, timeout);
        try {
            // 租户的建链处理
            setSocketTimeout(pgStream, props, PGProperty.SOCKET_TIMEOUT_IN_CONNECTING);

            // The plain socket is kept because enabling SSL can replace the stream's socket with
            // an SSL wrapper, and the finally block puts it back.
            Socket unencryptSocket = pgStream.getSocket();
            try {
                // 按连接属性中的SSL模式启用SSL
                TenantProtocol.enableSSL(pgStream, SslMode.of(props), props, false);

                // The key is rebuilt from the URL host specs and properties, and the tracker for
                // it is looked up in the process-wide manager, not one passed in.
                TenantKey tenantKey = TenantUtil.checkAndBuildTenantKey(Driver.getURLHostSpecs(props), props);
                TenantNodeTracker tenantNodeTracker = GlobalTenantManager.getInstance().getTenantNodeTracker(tenantKey);
                TenantProtocol.sendDispatchConnPacket(pgStream, tenantNodeTracker.getTenantKey(),
                        tenantNodeTracker.getCmsTokenInfo(), tenantNodeTracker.getTenantNodeInfo().getTenantTerm());
            } finally {
                // 在此处，更换原始的socket至当前的pgStream进行统一的处理
                if (pgStream.getSocket() instanceof SSLSocket) {
                    SSLSocket sslSocket = (SSLSocket) pgStream.getSocket();
                    pgStream.setSslSocket(sslSocket);
                    pgStream.changeSocket(unencryptSocket);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Check socket status when create database stream: " +
                                unencryptSocket.isClosed() + ", sslSocket status:" + sslSocket.isClosed() + ".");
                    }
                }
            }
        } catch (IOException | SQLException | RuntimeException e) {
            // Closed only once the plain socket is back in the stream: the SSL wrapper is made
            // without autoClose, so closing it alone would leave the plain socket open.
            try {
                pgStream.close();
            } catch (IOException closeException) {
                // A close failure is attached as suppressed, so the original error stays the one
                // thrown.
                e.addSuppressed(closeException);
            }
            throw e;
        }

        return pgStream;
    }

    @Override
    protected QueryExecutorImpl createQueryExecutor(String user, Properties info, PGStream pgStream,
                                                    String dbName, int cancelSignalTimeout) throws SQLException {
        // Every executor this factory builds is tenant-aware, which is the type openConnectionImpl
        // and TenantConnection require.
        return new TenantQueryExecutorImpl(pgStream, user, dbName, cancelSignalTimeout, info);
    }
}
