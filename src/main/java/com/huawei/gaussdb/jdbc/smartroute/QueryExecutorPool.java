package com.huawei.gaussdb.jdbc.smartroute;

import com.huawei.gaussdb.jdbc.core.ParameterList;
import com.huawei.gaussdb.jdbc.core.Query;
import com.huawei.gaussdb.jdbc.core.smartroute.QueryExecutorInPool;
import com.huawei.gaussdb.jdbc.core.v3.SimpleQuery;
import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;
import com.huawei.gaussdb.jdbc.tenant.TenantManager;
import com.huawei.gaussdb.jdbc.tenant.TenantNodeTracker;
import com.huawei.gaussdb.jdbc.tenant.data.TenantKey;
import com.huawei.gaussdb.jdbc.tenant.data.TenantNode;
import com.huawei.gaussdb.jdbc.tenant.data.TenantNodeInfo;
import com.huawei.gaussdb.jdbc.util.HostSpec;
import com.huawei.gaussdb.jdbc.util.PropertiesUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * each QueryExecutorPool maintains the executor groups of the DB nodes for one pool key.
 */
public class QueryExecutorPool {
    private static final Log LOGGER = Logger.getLogger(QueryExecutorPool.class.getName());

    /** interval in seconds between pool checks */
    private static final int EXECUTOR_POOL_CHECK_DELAY = 30;

    /** store QueryExecutorInPool related functions */
    private final SmartRouteManager smartRouteManager;
    /** connection properties identifying this pool */
    private final QueryExecutorPoolKey poolKey;
    /** store the QueryExecutorInPool in every node. */
    private final ConcurrentHashMap<HostSpec, QueryExecutorGroup> groupMap;
    /** choose connection according to policy */
    private final SmartRouteChooser smartRouteChooser;

    /** for tenant tracking */
    private final TenantKey tenantKey;
    private final TenantManager tenantManager;
    private final AtomicLong atomicTenantTerm;

    /**
     * Constructor
     *
     * @param smartRouteManager SmartRouteManager
     * @param poolKey QueryExecutorPoolKey
     */
    public QueryExecutorPool(SmartRouteManager smartRouteManager, QueryExecutorPoolKey poolKey,
                             TenantKey tenantKey, TenantManager tenantManager) {
        this.smartRouteManager = smartRouteManager;
        this.poolKey = poolKey;
        this.groupMap = new ConcurrentHashMap<>();
        this.tenantKey = tenantKey;
        this.tenantManager = tenantManager;

        HostSpec[] hostSpecs;
        // Without a tenant, the nodes come from the URL and the term starts at 0. With a tenant,
        // the nodes and term come from the tracker.
        if (tenantKey == null) {
            hostSpecs = PropertiesUtil.urlHostSpecs(poolKey.getProps());
            atomicTenantTerm = new AtomicLong();
        } else {
            TenantNodeTracker nodeTracker = tenantManager.getTenantNodeTracker(tenantKey);
            TenantNodeInfo tenantNodeInfo = nodeTracker.getTenantNodeInfo();
            TenantNode[] tenantNodes = tenantNodeInfo.getTenantNodes();
            hostSpecs = new HostSpec[tenantNodes.length];
            for (int i = 0; i < hostSpecs.length; i++) {
                hostSpecs[i] = tenantNodes[i].getAddr().toHoseSpec();
            }
            atomicTenantTerm = new AtomicLong(tenantNodeInfo.getTenantTerm());
        }

        for (HostSpec hostSpec : hostSpecs) {
            groupMap.put(hostSpec, new QueryExecutorGroup(hostSpec));
        }
        this.smartRouteChooser = new SmartRouteChooser(hostSpecs);
        buildCheckTask();
    }

    private void buildCheckTask() {
        // Each pool gets its own daemon check thread, so a pool that is never shut down does not
        // keep the JVM alive.
        ScheduledExecutorService scheduledCheckService = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                String threadName = "executorPoolCheck_" + QueryExecutorPool.this.hashCode();
                Thread thread = new Thread(r, threadName);
                thread.setDaemon(true);
                Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread t, Throwable e) {
                        // The handler only logs uncaught errors. The scheduled task is wrapped in
                        // evictDisabledExecutors, which catches Exception itself.
                        LOGGER.error(t.getName() + " throw uncaught exception.", e);
                    }
                };
                thread.setUncaughtExceptionHandler(uncaughtExceptionHandler);
                return thread;
            }
        });
        ScheduledFuture<?> scheduledFuture = scheduledCheckService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                QueryExecutorPool.this.evictDisabledExecutors();
            }
        }, EXECUTOR_POOL_CHECK_DELAY, EXECUTOR_POOL_CHECK_DELAY, TimeUnit.SECONDS);
        // The check task is stopped only by this shutdown hook; nothing else in this class cancels
        // it.
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                scheduledFuture.cancel(true);
                scheduledCheckService.shutdown();
            }
        }));
    }

    /**
     * get a legitimate queryExecutorInPool from the queryExecutorPool.
     * it will check the heartbeat when needValidate=true
     *
     * @param hostSpec To use the hostSpec to find the connection first
     * @param needValidate whether to check
     * @return available queryExecutorInPool, may return null when no open group
     * can provide a queryExecutorInPool.
     */
    public QueryExecutorInPool getFreeExecutor(HostSpec hostSpec, boolean needValidate) {
        QueryExecutorInPool queryExecutorInPool = null;
        Set<QueryExecutorGroup> failedGroups = new HashSet<>();
        // Each failed node is tried at most once per call. Invalid executors are dropped and the
        // loop tries again, so the call ends with an executor or with null once every open node
        // has failed.
        while (queryExecutorInPool == null) {
            QueryExecutorGroup executorGroup = null;
            // Use the specified node information to get the node, and check whether the target node has failed.
            if (hostSpec != null
                    && (executorGroup = groupMap.get(hostSpec)) != null
                    && !executorGroup.isGroupClosed()
                    && !failedGroups.contains(executorGroup)) {
                // if the specified node has not failed, use the node
            } else { // try to get executorGroup that has the smallest pools num from the groupMap
                // With no preferred node, the open, not-yet-failed group with the fewest executors
                // is picked; on a tie, the first one found wins.
                int groupExecutorNum = Integer.MAX_VALUE;
                for (QueryExecutorGroup queryExecutorGroup : groupMap.values()) {
                    if (!queryExecutorGroup.isGroupClosed()
                            && !failedGroups.contains(queryExecutorGroup)
                            && queryExecutorGroup.getGroupExecutorNum() < groupExecutorNum) {
                        groupExecutorNum = queryExecutorGroup.getGroupExecutorNum();
                        executorGroup = queryExecutorGroup;
                    }
                }
            }
            // if there are no available queryExecutorGroup
            if (executorGroup == null) {
                return null;
            }
            queryExecutorInPool = executorGroup.getFreeExecutor(smartRouteManager, poolKey, tenantManager, tenantKey, atomicTenantTerm.get());
            // the node will be added to the failed list, and the method
            // will try to get a node again
            if (queryExecutorInPool == null) {
                failedGroups.add(executorGroup);
            } else {
                // An executor that fails validation is closed and the same group may be tried
                // again, since that group is not marked failed.
                if (needValidate && queryExecutorInPool.isInvalid()) {
                    this.dropExecutor(queryExecutorInPool);
                    queryExecutorInPool = null;
                }
            }
        }
        return queryExecutorInPool;
    }

    /**
     * invoke this method when an executor can be reuse
     *
     * @param executorInPool releasing executor
     */
    public void releaseExecutor(QueryExecutorInPool executorInPool) {
        // An executor whose host is no longer in groupMap is closed rather than pooled.
        QueryExecutorGroup executorGroup = groupMap.get(executorInPool.getHostSpec());
        if (executorGroup == null) {
            executorInPool.close();
        } else {
            executorGroup.releaseExecutor(executorInPool);
        }
    }

    /**
     * check if need close this executor; will return true in two situations:
     * <p>
     * 1. hostSpec of the executor has been removed from group map;
     * 2. the corresponding group of executor is closed
     *
     * @param executorInPool used queryExecutorInPool
     * @return bool
     */
    public boolean needCloseExecutor(QueryExecutorInPool executorInPool) {
        QueryExecutorGroup executorGroup = groupMap.get(executorInPool.getHostSpec());
        if (executorGroup == null) {
            return true;
        } else {
            return executorGroup.isGroupClosed();
        }
    }

    /**
     * invoke this method when an executor need to be remove from pool
     *
     * @param executorInPool used queryExecutorInPool
     */
    public void dropExecutor(QueryExecutorInPool executorInPool) {
        QueryExecutorGroup executorGroup = groupMap.get(executorInPool.getHostSpec());
        if (executorGroup == null) {
            executorInPool.close();
        } else {
            executorGroup.dropExecutor(executorInPool);
        }
    }

    /**
     * used to get local routing table
     *
     * @param query SimpleQuery
     * @return LocalRouteTableItem
     */
    public LocalRouteTableItem getLrtItem(SimpleQuery query) {
        return smartRouteChooser.getSqlLrtItem(query.getNativeSql());
    }

    /**
     * used to create and update LRT
     *
     * @param query   SimpleQuery
     * @param lrtItem LocalRouteTableItem
     */
    public void putLrtItem(SimpleQuery query, LocalRouteTableItem lrtItem) {
        smartRouteChooser.putSqlLrtItem(query.getNativeSql(), lrtItem);
    }

    /**
     * used to get single routing node
     *
     * @param query Query
     * @param parameters ParameterList
     * @return HostSpec
     */
    public HostSpec getRoutedNode(Query query, ParameterList parameters) {
        return smartRouteChooser.getRoutedNode(query, parameters);
    }

    public void refreshRouteNodes() {
        if (tenantKey == null || tenantManager == null) {
            return;
        }
        long tenantTerm = this.atomicTenantTerm.get();
        TenantNodeTracker nodeTracker = tenantManager.getTenantNodeTracker(tenantKey);
        // A cheap term check comes first, so that most calls return before taking the lock.
        if (!nodeTracker.isTenantTermChanged(tenantTerm)) {
            return;
        }
        TenantNodeInfo tenantNodeInfo = nodeTracker.getTenantNodeInfo();
        // The CAS lets only one thread apply a given term change; a thread that loses just
        // returns.
        if (!this.atomicTenantTerm.compareAndSet(tenantTerm, tenantNodeInfo.getTenantTerm())) {
            return;
        }
        String tenantName = this.tenantKey.getTenantName();
        // refresh groupMap and smartRouteChooser
        synchronized (this.groupMap) {
            TenantNode[] tenantNodes = tenantNodeInfo.getTenantNodes();
            List<HostSpec> hostspecList = new ArrayList<>(tenantNodes.length);
            for (TenantNode tenantNode : tenantNodes) {
                HostSpec hoseSpec = tenantNode.getAddr().toHoseSpec();
                QueryExecutorGroup executorGroup = this.groupMap.get(hoseSpec);
                if (executorGroup == null) {
                    executorGroup = new QueryExecutorGroup(hoseSpec);
                    this.groupMap.put(hoseSpec, executorGroup);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("[" + tenantName + "] Create queryExecutorGroup, hostSpec: " + hoseSpec + ".");
                    }
                }
                // A node that comes back before eviction drops its group is reopened, and the
                // group keeps its executors.
                if (executorGroup.isGroupClosed()) {
                    executorGroup.reopen();
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("[" + tenantName + "] Reopen queryExecutorGroup, hostSpec: " + hoseSpec + ".");
                    }
                }
                hostspecList.add(hoseSpec);
            }
            for (Map.Entry<HostSpec, QueryExecutorGroup> executorGroupEntry : this.groupMap.entrySet()) {
                HostSpec hostSpec = executorGroupEntry.getKey();
                // groups are only marked closed here; evictDisabledExecutors drops them later
                if (!hostspecList.contains(hostSpec)) {
                    executorGroupEntry.getValue().close();
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("[" + tenantName + "] Close queryExecutorGroup, hostSpec: " + hostSpec + ".");
                    }
                }
            }
            // The chooser gets exactly the tenant's current nodes, in tracker order.
            smartRouteChooser.refreshRoutingNodes(hostspecList.toArray(new HostSpec[0]));
        }
    }

    /**
     * clean the closed queryExecutorInPool. see to QueryExecutorGroup.evictDisabledExecutors()
     */
    private void evictDisabledExecutors() {
        try {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("QueryExecutorPool start evict disabled executors.");
            }
            Iterator<Map.Entry<HostSpec, QueryExecutorGroup>> iterator = groupMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<HostSpec, QueryExecutorGroup> executorGroupentry = iterator.next();
                HostSpec hostSpec = executorGroupentry.getKey();
                QueryExecutorGroup executorGroup = executorGroupentry.getValue();

                executorGroup.evictDisabledExecutors();

                // need drop queryExecutorGroup from groupMap
                if (executorGroup.isGroupClosed() && executorGroup.getGroupExecutorNum() == 0) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Drop queryExecutorGroup, hostSpec:" + hostSpec + ".");
                    }
                    iterator.remove();
                }
            }
        } catch (Exception e) {
            LOGGER.error("QueryExecutorPool evict disabled executors error.", e);
        }
    }
}
