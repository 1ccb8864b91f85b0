/*
 * Defines the per-tenant registry that GlobalTenantManager implements: tenant setup that returns a
 * node tracker, a set of weakly referenced connections, and lookup and submission of node-refresh,
 * keepalive and migrate runners.
 */
package com.huawei.gaussdb.jdbc.tenant;

import com.huawei.gaussdb.jdbc.core.BaseConnection;
import com.huawei.gaussdb.jdbc.tenant.data.TenantKey;
import com.huawei.gaussdb.jdbc.tenant.task.TenantKeepaliveRunner;
import com.huawei.gaussdb.jdbc.tenant.task.TenantMigrateRunner;
import com.huawei.gaussdb.jdbc.tenant.task.TenantNodeRefreshRunner;
import com.huawei.gaussdb.jdbc.util.HostSpec;
import com.huawei.gaussdb.jdbc.util.PSQLException;

import java.lang.ref.WeakReference;
import java.util.Properties;
import java.util.Set;

public interface TenantManager {
    /**
     * In GlobalTenantManager, the connection and keepalive methods depend on state that this call
     * creates.
     */
    TenantNodeTracker initTenant(TenantKey tenantKey, HostSpec[] cmsNodes, Properties props) throws PSQLException;

    TenantNodeTracker getTenantNodeTracker(TenantKey tenantKey);

    void addConnection(TenantKey tenantKey, WeakReference<BaseConnection> connection);

    void removeConnection(TenantKey tenantKey, WeakReference<BaseConnection> connection);

    void removeConnections(TenantKey tenantKey, Set<WeakReference<BaseConnection>> connections);

    Set<WeakReference<BaseConnection>> getConnections(TenantKey tenantKey);

    TenantNodeRefreshRunner getNodeRefreshRunner(TenantKey tenantKey);

    /**
     * In GlobalTenantManager, a submission is dropped while the recorded runner for the same
     * tenant is not stopped.
     */
    void executeNodeRefreshRunner(TenantNodeRefreshRunner nodeRefreshRunner);

    void removeInvalidKeepAliveRunners(TenantKey tenantKey);

    TenantKeepaliveRunner getKeepaliveRunner(TenantKey tenantKey, HostSpec cmsNode);

    void executeKeepaliveRunner(TenantKeepaliveRunner keepaliveRunner);

    TenantMigrateRunner getMigrateRunner(TenantKey tenantKey);

    void executeMigrateRunner(TenantMigrateRunner migrateRunner);

}
