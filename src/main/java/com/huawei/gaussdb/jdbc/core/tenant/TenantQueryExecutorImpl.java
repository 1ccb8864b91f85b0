/*
 * Query executor for a tenant connection that can move its session to another node when a tenant
 * term change is reported. init stores the tenant key, service tag, unique key, term and manager
 * after connecting. needMigrate compares the stored term with the tracker's term. migrate takes
 * the executor lock without waiting, chooses a node, opens a new executor there, copies GUC
 * parameters onto it, takes over its stream and closes the old one. setLastReceivedPacketType
 * updates under the same lock, and cancel streams go through the same SSL and dispatch-packet
 * handshake as normal connections.
 */
package com.huawei.gaussdb.jdbc.core.tenant;

import com.huawei.gaussdb.jdbc.core.ConnectionFactory;
import com.huawei.gaussdb.jdbc.core.PGStream;
import com.huawei.gaussdb.jdbc.core.QueryExecutor;
import com.huawei.gaussdb.jdbc.core.QueryExecutorCloseAction;
import com.huawei.gaussdb.jdbc.core.v3.QueryExecutorImpl;
import com.huawei.gaussdb.jdbc.jdbc.SslMode;
import com.huawei.gaussdb.jdbc.jdbc.alt.reset.GucParam;
import com.huawei.gaussdb.jdbc.jdbc.alt.util.TacReConnectUtil;
import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;
import com.huawei.gaussdb.jdbc.tenant.TenantManager;
import com.huawei.gaussdb.jdbc.tenant.TenantNodeTracker;
import com.huawei.gaussdb.jdbc.tenant.TenantProtocol;
import com.huawei.gaussdb.jdbc.tenant.data.TenantKey;
import com.huawei.gaussdb.jdbc.tenant.data.TenantNode;
import com.huawei.gaussdb.jdbc.tenant.data.TenantServiceTag;
import com.huawei.gaussdb.jdbc.util.ExceptionUtil;
import com.huawei.gaussdb.jdbc.util.GT;
import com.huawei.gaussdb.jdbc.util.HostSpec;
import com.huawei.gaussdb.jdbc.util.PSQLException;
import com.huawei.gaussdb.jdbc.util.PSQLState;
import com.huawei.gaussdb.jdbc.util.Pair;

import java.io.Closeable;
import java.io.IOException;
import java.net.Socket;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLSocket;

/**
 * 租户版本的queryExecutor，主要重写了发送DispatchConn包、以及在业务空闲并且租户发生切流的场景下，完成租户会话迁移能力
 */
public class TenantQueryExecutorImpl extends QueryExecutorImpl {
    private static final Log LOGGER = Logger.getLogger(TenantQueryExecutorImpl.class.getName());
    /**
     * Held by migrate for its whole run and by setLastReceivedPacketType during its update;
     * waitOnLock in TenantConnection also acquires and releases it.
     */
    private final ReentrantLock executorLock = new ReentrantLock();

    /**
     * 租户标识，用于当租户切流后，找到对应路由的租户节点
     */
    private TenantKey tenantKey;
    private TenantServiceTag serviceTag;
    private String uniqueKey;
    /**
     * Volatile because needMigrate can read it without the lock while migrate writes it under the
     * lock.
     */
    private volatile long tenantTerm;
    private TenantManager tenantManager;

    public TenantQueryExecutorImpl(PGStream pgStream, String user, String database, int cancelSignalTimeout,
                                   Properties info) throws SQLException {
        super(pgStream, user, database, cancelSignalTimeout, info);
    }

    /**
     * Until this runs, the tenant key and manager are null, so needMigrate returns false and no
     * migration happens.
     */
    public void init(TenantKey tenantKey, TenantServiceTag serviceTag, String uniqueKey,
                     long tenantTerm, TenantManager tenantManager) {
        this.tenantKey = tenantKey;
        this.serviceTag = serviceTag;
        this.uniqueKey = uniqueKey;
        this.tenantTerm = tenantTerm;
        this.tenantManager = tenantManager;
    }

    public TenantKey getTenantKey() {
        return tenantKey;
    }

    public TenantManager getTenantManager() {
        return tenantManager;
    }

    @Override
    protected PGStream makeCancelStream() throws IOException, PSQLException {
        // A cancel request opens a separate stream to the same host as the main stream, using the
        // cancel timeout.
        PGStream cancelStream = TenantProtocol.makeStream(
                pgStream.getSocketFactory(), pgStream.getBufferedIOStreamFactory(),
                pgStream.getHostSpec(), cancelSignalTimeout);

        // 租户setSoTimeout
        Socket unencryptSocket = cancelStream.getSocket();
        try {
            // A timeout of zero or less leaves the socket's read timeout untouched.
            if (cancelSignalTimeout > 0) {
                unencryptSocket.setSoTimeout(cancelSignalTimeout);
            }

            // 取消连接时，租户使用统一配置中的SSL模式
            SslMode tenantSslMode = SslMode.of(getProps());
            TenantProtocol.enableSSL(cancelStream, tenantSslMode, getProps(), false);

            // Uses this executor's own manager, unlike the factory, which uses the global one.
            TenantNodeTracker tenantNodeTracker = tenantManager.getTenantNodeTracker(tenantKey);
            TenantProtocol.sendDispatchConnPacket(cancelStream, tenantNodeTracker.getTenantKey(),
                    tenantNodeTracker.getCmsTokenInfo(), tenantNodeTracker.getTenantNodeInfo().getTenantTerm());
        } finally {
            // 在此处，更换原始的socket至当前的cancelStream进行统一的处理
            if (cancelStream.getSocket() instanceof SSLSocket) {
                SSLSocket sslSocket = (SSLSocket) cancelStream.getSocket();
                cancelStream.setSslSocket(sslSocket);
                cancelStream.changeSocket(unencryptSocket);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Check socket status when make cancel stream: " +
                            unencryptSocket.isClosed() + ", sslSocket status:" + sslSocket.isClosed() + ".");
                }
            }
        }
        return cancelStream;
    }

    @Override
    public void setLastReceivedPacketType(char targetPacketType) {
        // Waits for the lock so the update does not interleave with a running migration; if
        // interrupted, the update still happens, without the lock.
        if (tryLock(Long.MAX_VALUE)) {
            super.setLastReceivedPacketType(targetPacketType);
            unlock();
        } else {
            super.setLastReceivedPacketType(targetPacketType);
        }
    }

    /**
     * The timeout is in milliseconds; with 0 it returns false at once if another thread holds the
     * lock. Interruption yields false.
     */
    public boolean tryLock(long timeout) {
        try {
            return executorLock.tryLock(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            LOGGER.warn("[" + getSocketAddress() + "] Try lock tenantQueryExecutor interrupt.", e);
            return false;
        }
    }

    /**
     * Only valid after a tryLock that returned true on this thread; ReentrantLock.unlock throws
     * IllegalMonitorStateException otherwise.
     */
    public void unlock() {
        executorLock.unlock();
    }

    public boolean needMigrate() {
        // True only when the last packet type is 'I', init has run, the executor is open, and the
        // tracker reports a term different from the stored one.
        return lastReceivedPacketType == 'I' && tenantKey != null &&
                tenantManager != null && !isClosed() &&
                tenantManager.getTenantNodeTracker(tenantKey).isTenantTermChanged(tenantTerm);
    }

    /**
     * 执行租户连接迁移逻辑。
     * @return 如果执行了迁移逻辑，返回true，否则返回false。
     */
    public boolean migrate() throws SQLException {
        // Non-blocking: if another thread already holds the lock, this call gives up instead of
        // waiting.
        if (!tryLock(0)) {
            return false;
        }

        try {
            // Checked again under the lock, since state may have changed after the caller's own
            // check.
            if (!needMigrate()) {
                return false;
            }
            TenantNodeTracker nodeTracker = tenantManager.getTenantNodeTracker(tenantKey);
            // When the session is not ready to move, no migration happens; the tracker's term may
            // still be adopted so the same change stops being reported.
            if (!TacReConnectUtil.isSessionReadyToMigrate(this)) {
                dropMigrateAndUpdateTerm(nodeTracker);
                return false;
            }

            Pair<Long, TenantNode.TenantNodeAddr> tenantNodePair =
                    nodeTracker.chooseOneNode(serviceTag, uniqueKey, false);
            Set<TenantNode.TenantNodeAddr> failNodes = new HashSet<>();
            List<GucParam> gucParams = null;
            SQLException cause = null;
            while (tenantNodePair.snd != null) {
                // If the chosen node is the current host, nothing moves; the new term is adopted
                // so needMigrate stops returning true.
                if (tenantNodePair.snd.toHoseSpec().equals(getHostSpec())) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("[" + uniqueKey + "] [" + getSocketAddress() + "] Migrate is not required.");
                    }
                    tenantTerm = tenantNodePair.fst;
                    return false;
                }
                // GUC parameters are read once, only when a move is actually tried, and reused for
                // every retry.
                if (gucParams == null) {
                    gucParams = TacReConnectUtil.queryGUCParams(this);
                }
                try {
                    reconnectNode(tenantNodePair.snd, gucParams);
                    // The term is stored only after a successful move; failed attempts keep the
                    // old term, so the change is still reported.
                    tenantTerm = tenantNodePair.fst;
                    return true;
                } catch (SQLException e) {
                    LOGGER.warn("[" + uniqueKey + "] [" + getSocketAddress() + "] Migrate fail: " + e.getMessage());
                    // Non-connection errors end migration at once; connection errors are chained
                    // and the node is excluded. Unlike makeTenantConnection, a rejection never
                    // refreshes the node list here.
                    if (!PSQLState.isConnectionError(e.getSQLState())) {
                        throw e;
                    }
                    if (cause != null && e.getCause() == null) {
                        e.initCause(cause);
                    }
                    cause = e;
                    failNodes.add(tenantNodePair.snd);
                    tenantNodePair = nodeTracker.chooseOneNode(serviceTag, uniqueKey, failNodes, false);
                }
            }
            // Raised once every candidate node has failed; cause holds the last connection error.
            ExceptionUtil.logAndThrowPSQLException(new PSQLException(GT.tr("No available tenantNode is found to migrate."),
                    PSQLState.CONNECTION_UNABLE_TO_CONNECT, cause));
            return false;
        } finally {
            // The lock is released on every path, including returns and thrown errors.
            unlock();
        }
    }

    private void dropMigrateAndUpdateTerm(TenantNodeTracker nodeTracker) {
        // Adopts the tracker's term for the service tag only if the current host is still one of
        // that tag's nodes. Example: with host h:5432 in the set {h:5432, k:5432} at term 7, the
        // stored term becomes 7; if h:5432 is absent, the old term stays and migration keeps being
        // requested.
        Pair<Long, Set<TenantNode.TenantNodeAddr>> tenantNodeAddrSet = nodeTracker.getNodesByServiceTag(serviceTag);
        HostSpec hostSpec = getHostSpec();
        TenantNode.TenantNodeAddr tenantNodeAddr =
                new TenantNode.TenantNodeAddr(hostSpec.getHost(), hostSpec.getPort());
        if (tenantNodeAddrSet.snd.contains(tenantNodeAddr)) {
            tenantTerm = tenantNodeAddrSet.fst;
        }
    }

    /**
     * 通过新建的TenantQueryExecutorImpl连接目标节点，恢复GUC参数后接管其pgStream，并关闭原有的连接。
     * 注意不要在非安全点调用该方法。
     */
    private void reconnectNode(TenantNode.TenantNodeAddr tenantNodeAddr, List<GucParam> gucParams)
            throws SQLException {
        // The new executor is opened with this executor's user, database and properties against
        // the single chosen node.
        QueryExecutor tenantQueryExecutor = ConnectionFactory.openConnection(
                new HostSpec[]{tenantNodeAddr.toHoseSpec()}, getUser(), getDatabase(), getProps());
        if (!(tenantQueryExecutor instanceof TenantQueryExecutorImpl)) {
            ExceptionUtil.logAndThrowPSQLException(new PSQLException(
                    GT.tr("QueryExecutor cannot cast to tenantQueryExecutor."),
                    PSQLState.UNKNOWN_STATE));
        }
        try {
            // If the GUC settings fail, the new executor is closed so its connection is not left
            // open.
            TacReConnectUtil.setGUCParams(gucParams, tenantQueryExecutor);
        } catch (SQLException e) {
            LOGGER.warn("[" + uniqueKey + "] [" + tenantQueryExecutor.getSocketAddress() +
                    "] Set GUCParams failed, GUCParams size: " + gucParams.size() + ".");
            tenantQueryExecutor.close();
            throw e;
        }

        PGStream newPgStream = tenantQueryExecutor.getPGStream();
        // The close action is switched to the new stream before the old one is closed; if this
        // executor is already closed, the new executor is discarded and an error is raised.
        if (isClosed() || !closeAction.setPgStreamIfUnclosed(newPgStream)) {
            tenantQueryExecutor.close();
            ExceptionUtil.logAndThrowPSQLException(new PSQLException(GT.tr("PgStream has been closed."),
                    PSQLState.CONNECTION_DOES_NOT_EXIST));
        }
        String originSocketAddress = getSocketAddress();
        try {
            // An IOException here is only logged, because the new stream is already in use.
            pgStream.close();
        } catch (IOException e) {
            LOGGER.warn("[" + uniqueKey + "] [" + originSocketAddress + "] Discarding IOException during migrate.", e);
        }
        pgStream = newPgStream;
        setSocketAddress(pgStream.getConnectInfo());
        resetStatement();
        // The donor executor's close action is given a null stream, so it no longer refers to the
        // stream this executor now owns.
        Closeable tenantQueryExecutorCloseAction = tenantQueryExecutor.getCloseAction();
        if (tenantQueryExecutorCloseAction instanceof QueryExecutorCloseAction) {
            ((QueryExecutorCloseAction) tenantQueryExecutorCloseAction).setPgStream(null);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("[" + uniqueKey + "] [" + originSocketAddress + "] Migrate to [" + pgStream.getConnectInfo() +
                    "] success.");
        }
    }
}
