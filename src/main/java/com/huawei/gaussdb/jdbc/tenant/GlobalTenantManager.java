/*
 * Keeps one JVM-wide registry of per-tenant state: a node tracker, a set of weakly referenced
 * connections, a recurring heartbeat task, one node-refresh runner, one migrate runner and one
 * keepalive runner per CMS node. initTenant must run first for a tenant, because it creates the
 * connection set and the keepalive map that other methods use without a null check. Initialization
 * and runner submission lock on the interned tenant name, so they run one at a time per name. A
 * shutdown hook calls shutdown on JVM exit.
 */
package com.huawei.gaussdb.jdbc.tenant;

import com.huawei.gaussdb.jdbc.core.BaseConnection;
import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;
import com.huawei.gaussdb.jdbc.tenant.data.TenantKey;
import com.huawei.gaussdb.jdbc.tenant.task.TenantKeepaliveRunner;
import com.huawei.gaussdb.jdbc.tenant.task.TenantMigrateRunner;
import com.huawei.gaussdb.jdbc.tenant.task.TenantNodeRefreshRunner;
import com.huawei.gaussdb.jdbc.tenant.task.TenantScheduledRunner;
import com.huawei.gaussdb.jdbc.tenant.task.TenantThreadPool;
import com.huawei.gaussdb.jdbc.util.HostSpec;
import com.huawei.gaussdb.jdbc.util.PSQLException;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class GlobalTenantManager implements TenantManager {
    private static final Log LOGGER = Logger.getLogger(GlobalTenantManager.class.getName());
    /**
     * Delay in seconds between the end of one TenantScheduledRunner run and the start of the next.
     */
    private static final int TENANT_HEARTBEAT_INTERVAL = 5;
    private final Map<TenantKey, TenantNodeTracker> nodeTrackerMap = new ConcurrentHashMap<>();
    /**
     * The sets hold WeakReference wrappers, which keep Object identity equality, so a removal
     * matches only the same wrapper object that was added.
     */
    private final Map<TenantKey, Set<WeakReference<BaseConnection>>> connectionsMap = new ConcurrentHashMap<>();

    /**
     * One heartbeat future per tenant; its presence is what the lock-free path in initTenant
     * checks.
     */
    private final Map<TenantKey, ScheduledFuture<?>> scheduledFutureMap = new ConcurrentHashMap<>();

    private final Map<TenantKey, TenantNodeRefreshRunner> nodeRefreshRunnerMap = new ConcurrentHashMap<>();

    private final Map<TenantKey, Map<HostSpec, TenantKeepaliveRunner>> keepaliveRunnerMap = new ConcurrentHashMap<>();

    private final Map<TenantKey, TenantMigrateRunner> migrateRunnerMap = new ConcurrentHashMap<>();

    private GlobalTenantManager() {
        // The hook runs shutdown once the JVM begins exiting, which cancels heartbeats, stops
        // runners and shuts down the tenant thread pool.
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                GlobalTenantManager.getInstance().shutdown();
            }
        }, "tenantShutdownHook"));
    }
    /**
     * Holder idiom: the instance is created on the first getInstance call, and JVM class
     * initialization makes that creation happen once across threads.
     */
    private static class SingletonHolder {
        private static final GlobalTenantManager INSTANCE = new GlobalTenantManager();
    }

    public static GlobalTenantManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * init tenant in global cms
     * @param tenantKey tenantKey
     * @param cmsNodes cms nodes
     * @param props props
     * @return TenantNodeTracker
     * @throws PSQLException cannot get cmsInfo
     */
    @Override
    public TenantNodeTracker initTenant(TenantKey tenantKey, HostSpec[] cmsNodes, Properties props) throws PSQLException {
        // Lock-free path: a tracker together with a scheduled heartbeat means an earlier call
        // finished initialization.
        TenantNodeTracker nodeTracker = nodeTrackerMap.get(tenantKey);
        if (nodeTracker != null && scheduledFutureMap.containsKey(tenantKey)) {
            return nodeTracker;
        }
        // Equal strings intern to one object, so every TenantKey with the same tenant name shares
        // this monitor with the execute methods and removeInvalidKeepAliveRunners.
        synchronized (tenantKey.getTenantName().intern()) {
            nodeTracker = nodeTrackerMap.get(tenantKey);
            if (nodeTracker == null) {
                nodeTracker = new TenantNodeTracker(tenantKey, cmsNodes, props);
                // Both refreshes run before the tracker is published, so other threads never see
                // it unrefreshed; if either throws PSQLException, nothing is stored and a later
                // call starts over.
                nodeTracker.syncRefreshCmsNodes();
                nodeTracker.syncRefreshTenantNodes();
                nodeTrackerMap.put(tenantKey, nodeTracker);
            }
            if (connectionsMap.get(tenantKey) == null) {
                // newSetFromMap over a ConcurrentHashMap gives a set that threads can add to and
                // remove from at the same time.
                Map<WeakReference<BaseConnection>, Boolean> concurrentHashMap = new ConcurrentHashMap<>();
                connectionsMap.put(tenantKey, Collections.newSetFromMap(concurrentHashMap));
            }
            if (keepaliveRunnerMap.get(tenantKey) == null) {
                keepaliveRunnerMap.put(tenantKey, new ConcurrentHashMap<HostSpec, TenantKeepaliveRunner>());
            }
            if (scheduledFutureMap.get(tenantKey) == null) {
                TenantScheduledRunner scheduledRunner = new TenantScheduledRunner(tenantKey, this);
                // With an initial delay of 0 the first heartbeat runs at once, then again 5
                // seconds after each run ends.
                ScheduledFuture<?> scheduledFuture = TenantThreadPool.getInstance()
                        .scheduleWithFixedDelay(scheduledRunner, 0, TENANT_HEARTBEAT_INTERVAL, TimeUnit.SECONDS);
                scheduledFutureMap.put(tenantKey, scheduledFuture);
            }
        }
        return nodeTrackerMap.get(tenantKey);
    }

    @Override
    public TenantNodeTracker getTenantNodeTracker(TenantKey tenantKey) {
        return nodeTrackerMap.get(tenantKey);
    }

    @Override
    public void addConnection(TenantKey tenantKey, WeakReference<BaseConnection> connection) {
        // Throws NullPointerException if initTenant has not run for this tenant, as do the other
        // connection methods.
        connectionsMap.get(tenantKey).add(connection);
    }

    @Override
    public void removeConnection(TenantKey tenantKey, WeakReference<BaseConnection> connection) {
        connectionsMap.get(tenantKey).remove(connection);
    }

    @Override
    public void removeConnections(TenantKey tenantKey, Set<WeakReference<BaseConnection>> connections) {
        connectionsMap.get(tenantKey).removeAll(connections);
    }

    @Override
    public Set<WeakReference<BaseConnection>> getConnections(TenantKey tenantKey) {
        // Returns the live set, not a copy, so callers see later additions and removals.
        return connectionsMap.get(tenantKey);
    }

    /**
     * get TenantNodeRefreshRunner of TenantKey
     * @param tenantKey tenantKey
     * @return TenantNodeRefreshRunner
     */
    @Override
    public TenantNodeRefreshRunner getNodeRefreshRunner(TenantKey tenantKey) {
        return nodeRefreshRunnerMap.get(tenantKey);
    }

    /**
     * At most one node-refresh runner is recorded per tenant; a new one is dropped while the
     * recorded one reports that it is not stopped.
     */
    @Override
    public void executeNodeRefreshRunner(TenantNodeRefreshRunner nodeRefreshRunner) {
        TenantKey tenantKey = nodeRefreshRunner.getTenantKey();
        synchronized (tenantKey.getTenantName().intern()) {
            TenantNodeRefreshRunner oldRunner = nodeRefreshRunnerMap.get(tenantKey);
            if (oldRunner != null && !oldRunner.isStopped()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("[" + tenantKey.getTenantName() + "] NodeRefreshRunner is running or waiting.");
                }
                return;
            }

            try {
                // Submitted before it is recorded: if the pool rejects it, the map keeps the
                // previous, stopped runner and a later call can try again.
                TenantThreadPool.getInstance().execute(nodeRefreshRunner);
                nodeRefreshRunnerMap.put(tenantKey, nodeRefreshRunner);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("[" + tenantKey.getTenantName() + "] NodeRefreshRunner submit to threadPool success.");
                }
            } catch (RejectedExecutionException e) {
                LOGGER.warn("[" + tenantKey.getTenantName() + "] NodeRefreshRunner be rejected.");
            }
        }
    }

    @Override
    public void removeInvalidKeepAliveRunners(TenantKey tenantKey) {
        synchronized (tenantKey.getTenantName().intern()) {
            Map<HostSpec, TenantKeepaliveRunner> tenantKeepaliveRunnerMap = keepaliveRunnerMap.get(tenantKey);
            Iterator<Map.Entry<HostSpec, TenantKeepaliveRunner>> tenantKeepaliveRunnerIterator = tenantKeepaliveRunnerMap.entrySet().iterator();
            while (tenantKeepaliveRunnerIterator.hasNext()) {
                Map.Entry<HostSpec, TenantKeepaliveRunner> tenantKeepaliveRunnerEntry = tenantKeepaliveRunnerIterator.next();
                HostSpec cmsNode = tenantKeepaliveRunnerEntry.getKey();
                TenantKeepaliveRunner oldRunner = tenantKeepaliveRunnerEntry.getValue();

                if (oldRunner != null && oldRunner.needStop() && oldRunner.stop()) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("[" + tenantKey.getTenantName() + "_" + cmsNode + "] KeepaliveRunner is stopped.");
                    }
                    // The ConcurrentHashMap entry-set iterator supports remove, which deletes just
                    // this entry.
                    tenantKeepaliveRunnerIterator.remove();
                }
            }
        }
    }

    /**
     * get TenantKeepaliveRunner of cmsNode
     * @param tenantKey tenantKey
     * @param cmsNode cmsNode
     * @return TenantKeepaliveRunner
     */
    @Override
    public TenantKeepaliveRunner getKeepaliveRunner(TenantKey tenantKey, HostSpec cmsNode) {
        // Null when no runner is recorded for this CMS node; NullPointerException when the tenant
        // was never initialized.
        return keepaliveRunnerMap.get(tenantKey).get(cmsNode);
    }

    @Override
    public void executeKeepaliveRunner(TenantKeepaliveRunner keepaliveRunner) {
        TenantKey tenantKey = keepaliveRunner.getTenantKey();
        HostSpec cmsNode = keepaliveRunner.getCmsNode();
        // Keyed by tenant and CMS node, so each node has at most one live runner; it uses the same
        // submit-then-record order as the node refresh.
        synchronized (tenantKey.getTenantName().intern()) {
            Map<HostSpec, TenantKeepaliveRunner> tenantKeepaliveRunnerMap = keepaliveRunnerMap.get(tenantKey);
            TenantKeepaliveRunner oldRunner = tenantKeepaliveRunnerMap.get(cmsNode);
            if (oldRunner != null && !oldRunner.isStopped()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("[" + tenantKey.getTenantName() + "_" + cmsNode + "] KeepaliveRunner not stopped.");
                }
                return;
            }

            try {
                TenantThreadPool.getInstance().execute(keepaliveRunner);
                tenantKeepaliveRunnerMap.put(cmsNode, keepaliveRunner);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("[" + tenantKey.getTenantName() + "_" + cmsNode + "] KeepaliveRunner submit to threadPool success.");
                }
            } catch (RejectedExecutionException e) {
                LOGGER.warn("[" + tenantKey.getTenantName() + "_" + cmsNode + "] KeepaliveRunner be rejected.");
            }
        }
    }

    /**
     * get TenantMigrateRunner of TenantKey
     * @param tenantKey tenantKey
     * @return TenantMigrateRunner
     */
    @Override
    public TenantMigrateRunner getMigrateRunner(TenantKey tenantKey) {
        return migrateRunnerMap.get(tenantKey);
    }

    @Override
    public void executeMigrateRunner(TenantMigrateRunner migrateRunner) {
        TenantKey tenantKey = migrateRunner.getTenantKey();
        synchronized (tenantKey.getTenantName().intern()) {
            TenantMigrateRunner oldRunner = migrateRunnerMap.get(tenantKey);
            // The same one-live-runner rule, applied to migration per tenant.
            if (oldRunner != null && !oldRunner.isStopped()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("[" + tenantKey.getTenantName() + "] MigrateRunner is running or waiting.");
                }
                return;
            }
            try {
                TenantThreadPool.getInstance().execute(migrateRunner);
                migrateRunnerMap.put(migrateRunner.getTenantKey(), migrateRunner);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("[" + tenantKey.getTenantName() + "] MigrateRunner submit to threadPool success.");
                }
            } catch (RejectedExecutionException e) {
                LOGGER.warn("[" + tenantKey.getTenantName() + "] MigrateRunner be rejected.");
            }
        }
    }

    /**
     * Cancels the scheduled tasks, stops all runners and shuts down the tenant thread pool.
     */
    public void shutdown() {
        // Takes no tenant lock; iteration over the concurrent maps is weakly consistent.
        for (ScheduledFuture<?> scheduledFuture : scheduledFutureMap.values()) {
            // cancel(true) also interrupts a heartbeat run that is in progress.
            scheduledFuture.cancel(true);
        }

        for (TenantNodeRefreshRunner nodeRefreshRunner : nodeRefreshRunnerMap.values()) {
            nodeRefreshRunner.stop();
        }

        for (Map<HostSpec, TenantKeepaliveRunner> tenantKeepaliveRunnerMap : keepaliveRunnerMap.values()) {
            for (TenantKeepaliveRunner keepaliveRunner : tenantKeepaliveRunnerMap.values()) {
                keepaliveRunner.stop();
            }
        }

        for (TenantMigrateRunner migrateRunner : migrateRunnerMap.values()) {
            migrateRunner.stop();
        }
        // The shared pool is shut down last, after each recorded runner has been asked to stop.
        TenantThreadPool.getInstance().shutdown();
    }
}
