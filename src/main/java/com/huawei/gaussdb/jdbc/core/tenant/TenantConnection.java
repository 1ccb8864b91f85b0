/*
 * Builds a tenant connection by asking the tenant manager for a node tracker, choosing a database
 * node for the service tag, connecting to it, and trying other nodes when the error is a
 * connection error. On success the executor gets the tenant key, service tag, unique key, node
 * term and manager, and the connection registers its weak reference with the manager under that
 * key. Close and abort clear that reference and unregister it. Migration calls go to the tenant
 * query executor, and waitOnLock waits on the same executor lock that migration holds.
 */
package com.huawei.gaussdb.jdbc.core.tenant;

import com.huawei.gaussdb.jdbc.core.BaseConnection;
import com.huawei.gaussdb.jdbc.jdbc.PgConnection;
import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;
import com.huawei.gaussdb.jdbc.tenant.TenantManager;
import com.huawei.gaussdb.jdbc.tenant.TenantNodeTracker;
import com.huawei.gaussdb.jdbc.tenant.TenantUtil;
import com.huawei.gaussdb.jdbc.tenant.data.TenantKey;
import com.huawei.gaussdb.jdbc.tenant.data.TenantNode;
import com.huawei.gaussdb.jdbc.tenant.data.TenantSQLException;
import com.huawei.gaussdb.jdbc.tenant.data.TenantServiceTag;
import com.huawei.gaussdb.jdbc.tenant.enums.ClientErrorCode;
import com.huawei.gaussdb.jdbc.util.ExceptionUtil;
import com.huawei.gaussdb.jdbc.util.GT;
import com.huawei.gaussdb.jdbc.util.HostSpec;
import com.huawei.gaussdb.jdbc.util.PSQLException;
import com.huawei.gaussdb.jdbc.util.PSQLState;
import com.huawei.gaussdb.jdbc.util.Pair;
import com.huawei.gaussdb.jdbc.util.StringUtils;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * 实现了tenantConnection，通过该类返回的connection，完成了租户连接创建以及迁移的能力
 */
public class TenantConnection extends PgConnection {
    private static final Log LOGGER = Logger.getLogger(TenantConnection.class.getName());
    /**
     * A weak reference lets the manager's registry hold this connection without keeping it
     * reachable; close and abort clear it before unregistering.
     */
    private final WeakReference<BaseConnection> weakReference = new WeakReference<>(this);
    private TenantManager tenantManager;

    private TenantConnection(HostSpec[] hostSpecs, String user, String database, Properties info, String url)
            throws SQLException {
        super(hostSpecs, user, database, info, url);
        // getTenantQueryExecutor casts without checking, so any other executor type is rejected
        // here, before the instance can be used.
        if (!(queryExecutor instanceof TenantQueryExecutorImpl)) {
            ExceptionUtil.logAndThrowPSQLException(new PSQLException(
                    GT.tr("QueryExecutor cannot cast to tenantQueryExecutor."), PSQLState.UNKNOWN_STATE));
        }
    }

    /**
     * 对应租户场景的链接构建
     * 首先，通过tenantKey+serviceTag选中一个node并建链，成功后将租户元数据传给queryExecutor；
     * 然后，建链失败时收集失败信息，并排除失败的node重新选择；
     * 若首次遇到拒绝连接的失败，则刷新节点信息后重新选择node
     * @return TenantConnection
     * @exception SQLException SQLException
     */
    public static TenantConnection makeTenantConnection(HostSpec[] cmsNodes, String user, String database,
                                                        Properties props, String url, TenantManager tenantManager)
            throws SQLException {
        // Both values are checked and built from the properties before any node is chosen, so bad
        // settings fail before any network work.
        TenantKey tenantKey = TenantUtil.checkAndBuildTenantKey(cmsNodes, props);
        TenantServiceTag serviceTag = TenantUtil.checkAndBuildServiceTag(props);

        TenantNodeTracker nodeTracker = tenantManager.initTenant(tenantKey, cmsNodes, props);
        // One unique key is used for every node choice in this loop and is passed to the executor,
        // so later migration choices use the same key.
        String uniqueKey = nodeTracker.generateUniqueKey();
        // fst is the node term that init receives and snd is the node address; a null snd means no
        // node is available, which ends the loop below.
        Pair<Long, TenantNode.TenantNodeAddr> tenantNodePair = nodeTracker.chooseOneNode(serviceTag, uniqueKey, false);
        Set<TenantNode.TenantNodeAddr> failNodes = new HashSet<>();
        SQLException cause = null;
        boolean hasRefreshed = false;
        // Example: nodes A and B, where A fails with a connection error; A goes into failNodes,
        // the next choice excludes A and yields B, and if B connects the connection is returned at
        // once.
        while (tenantNodePair.snd != null) {
            try {
                HostSpec[] dbHostSpecs = new HostSpec[]{tenantNodePair.snd.toHoseSpec()};
                TenantConnection tenantConnection = new TenantConnection(dbHostSpecs, user, database, props, url);
                TenantQueryExecutorImpl tenantQueryExecutor = tenantConnection.getTenantQueryExecutor();
                tenantQueryExecutor.init(nodeTracker.getTenantKey(),
                        serviceTag, uniqueKey, tenantNodePair.fst, tenantManager);
                tenantConnection.addToManager(tenantManager);
                return tenantConnection;
            } catch (SQLException e) {
                // Errors that are not connection errors are thrown at once, with no further nodes
                // tried.
                if (!PSQLState.isConnectionError(e.getSQLState())) {
                    throw e;
                }
                // Each failure is chained onto the one before it, unless it already has a cause,
                // so the final exception carries the earlier failures.
                if (cause != null && e.getCause() == null) {
                    e.initCause(cause);
                }
                cause = e;
                // A rejection triggers one refreshed choice; failNodes is cleared because the node
                // list is new, so an earlier failed node can be picked again. Later rejections
                // take the exclusion path.
                if (!hasRefreshed && e instanceof TenantSQLException &&
                        ((TenantSQLException) e).isClientError(ClientErrorCode.TENANT_CONNECTION_REJECTED)) {
                    tenantNodePair = nodeTracker.chooseOneNode(serviceTag, uniqueKey, true);
                    hasRefreshed = true;
                    failNodes.clear();
                } else {
                    // The failed node is excluded and the choice is made again without a refresh;
                    // once every node is excluded, snd comes back null.
                    failNodes.add(tenantNodePair.snd);
                    tenantNodePair = nodeTracker.chooseOneNode(serviceTag, uniqueKey, failNodes, false);
                }
            }
        }
        // Reached only when no node is left; cause is the last connection error, with the earlier
        // ones chained to it.
        ExceptionUtil.logAndThrowPSQLException(new PSQLException("[" + nodeTracker.getTenantKey().getTenantName() +
                "] No available tenantNode is found to connect.",
                PSQLState.CONNECTION_UNABLE_TO_CONNECT, cause));

        // 此处返回是不可达的
        return null;
    }

    /**
     * The constructor has already checked this type, so the cast matches the executor built at
     * connect time.
     */
    public TenantQueryExecutorImpl getTenantQueryExecutor() {
        return (TenantQueryExecutorImpl) queryExecutor;
    }

    /**
     * Must run after the executor's init, because the registry key is read from the executor;
     * before init that key is null.
     */
    private void addToManager(TenantManager tenantManager) {
        this.tenantManager = tenantManager;
        TenantKey tenantKey =  getTenantQueryExecutor().getTenantKey();
        this.tenantManager.addConnection(tenantKey, weakReference);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("[" + getSocketAddress() + "] TenantConnection add to manager.");
        }
    }

    /**
     * Unregisters the same weak reference object that addToManager registered, under the key the
     * executor holds.
     */
    private void removeFromManager() {
        if (tenantManager == null) {
            LOGGER.warn("[" + getSocketAddress() + "] TenantManager is null in tenantConnection.");
        }
        TenantKey tenantKey =  getTenantQueryExecutor().getTenantKey();
        tenantManager.removeConnection(tenantKey, weakReference);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("[" + getSocketAddress() + "] TenantConnection remove from manager.");
        }
    }

    @Override
    protected void waitOnLock() throws PSQLException {
        TenantQueryExecutorImpl tenantQueryExecutor = getTenantQueryExecutor();
        // Waits, with a practically unbounded timeout, until the executor lock is free and then
        // releases it, so callers continue only after any migration holding the lock ends. If
        // interrupted, it returns without unlocking.
        if (tenantQueryExecutor.tryLock(Long.MAX_VALUE)) {
            tenantQueryExecutor.unlock();
        }
    }

    @Override
    public boolean needMigrate() {
        return getTenantQueryExecutor().needMigrate();
    }

    @Override
    public void migrateIfNeed() {
        TenantQueryExecutorImpl tenantQueryExecutor = getTenantQueryExecutor();
        // A cheap early exit; migrate checks again once it holds the lock.
        if (!tenantQueryExecutor.needMigrate()) {
            return;
        }
        try {
            // The address is updated only when migrate reports that the stream moved, so
            // getSocketAddress names the new node.
            if (tenantQueryExecutor.migrate()) {
                setSocketAddress(tenantQueryExecutor.getSocketAddress());
            }
        } catch (SQLException e) {
            LOGGER.warn("[" + getSocketAddress() + "] TenantConnection migrate fail. errMsg:" +
                    StringUtils.filterSensitiveInfo(e.getMessage()));
        }
    }

    @Override
    protected void abort() {
        // The finally block unregisters even when the parent abort or close throws, so the manager
        // does not keep an entry for a dead connection.
        try {
            super.abort();
        } finally {
            weakReference.clear();
            removeFromManager();
        }
    }

    @Override
    public void close() throws SQLException {
        try {
            super.close();
        } finally {
            weakReference.clear();
            removeFromManager();
        }
    }
}
