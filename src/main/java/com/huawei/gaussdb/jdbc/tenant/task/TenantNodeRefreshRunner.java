/*
 * Runs a single refresh of a tenant's node lists through its TenantNodeTracker: the CMS node list
 * first, then the tenant node list, each only when the tracker reports it due and the runner has
 * not been stopped. A PSQLException is logged, and the runner always marks itself stopped, which
 * is how TenantKeepaliveRunner knows it may start a new one.
 */
package com.huawei.gaussdb.jdbc.tenant.task;

import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;
import com.huawei.gaussdb.jdbc.tenant.TenantManager;
import com.huawei.gaussdb.jdbc.tenant.TenantNodeTracker;
import com.huawei.gaussdb.jdbc.tenant.data.TenantKey;
import com.huawei.gaussdb.jdbc.util.PSQLException;

public class TenantNodeRefreshRunner implements Runnable {
    private static final Log LOGGER = Logger.getLogger(TenantNodeRefreshRunner.class.getName());

    private final TenantKey tenantKey;
    private final TenantManager tenantManager;

    private volatile boolean stopped = false;

    public TenantNodeRefreshRunner(TenantKey tenantKey, TenantManager tenantManager) {
        this.tenantKey = tenantKey;
        this.tenantManager = tenantManager;
    }

    public TenantKey getTenantKey() {
        return tenantKey;
    }

    @Override
    public void run() {
        try {
            TenantNodeTracker tenantNodeTracker = tenantManager.getTenantNodeTracker(tenantKey);
            // The stop flag is checked before each step, so a stop between the two steps skips the
            // tenant refresh.
            if (!isStopped() && tenantNodeTracker.needRefreshCmsNodes()) {
                tenantNodeTracker.syncRefreshCmsNodes();
            }

            if (!isStopped() && tenantNodeTracker.needRefreshTenantNodes()) {
                tenantNodeTracker.syncRefreshTenantNodes();
            }
        } catch (PSQLException e) {
            LOGGER.warn(
                    "[" + tenantKey.getTenantName() + "] Async refresh node list fail.", e);
        } finally {
            // Marks the runner finished whether the refreshes succeeded, failed or were skipped.
            stop();
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    public void stop() {
        this.stopped = true;
    }
}
