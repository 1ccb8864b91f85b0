package com.huawei.gaussdb.jdbc.smartroute;

import com.huawei.gaussdb.jdbc.PGProperty;
import com.huawei.gaussdb.jdbc.core.ConnectionFactory;
import com.huawei.gaussdb.jdbc.core.QueryExecutor;
import com.huawei.gaussdb.jdbc.core.TransactionState;
import com.huawei.gaussdb.jdbc.core.smartroute.QueryExecutorInPool;
import com.huawei.gaussdb.jdbc.core.tenant.TenantQueryExecutorImpl;
import com.huawei.gaussdb.jdbc.core.v3.QueryExecutorImpl;
import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;
import com.huawei.gaussdb.jdbc.tenant.TenantManager;
import com.huawei.gaussdb.jdbc.tenant.data.TenantKey;
import com.huawei.gaussdb.jdbc.tenant.data.TenantServiceTag;
import com.huawei.gaussdb.jdbc.util.HostSpec;
import com.huawei.gaussdb.jdbc.util.StringUtils;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * maintain the QueryExecutorInPool objects of one node in pool.
 */
public class QueryExecutorGroup {
    private static final Log LOGGER = Logger.getLogger(QueryExecutorGroup.class.getName());

    /** the address of the node maintained by the connection pool. */
    private final HostSpec hostSpec;
    /** stores the number of QueryExecutorInPool objects in the pool of this node. */
    private final AtomicInteger groupExecutorNum;
    /** stores the free QueryExecutorInPool objects in this node. */
    private final ConcurrentLinkedDeque<QueryExecutorInPool> freeExecutors;
    /** stores the busy QueryExecutorInPool objects in this node. */
    private final Set<QueryExecutorInPool> busyExecutors;
    /** true means node is offline. */
    private final AtomicBoolean closed;

    /**
     * Constructor
     *
     * @param hostSpec HostSpec
     */
    public QueryExecutorGroup(HostSpec hostSpec) {
        this.hostSpec = hostSpec;
        this.groupExecutorNum = new AtomicInteger(0);
        this.freeExecutors = new ConcurrentLinkedDeque<>();
        this.busyExecutors = Collections.newSetFromMap(new ConcurrentHashMap<>());
        this.closed = new AtomicBoolean(false);
    }

    /**
     * set the node status
     */
    public void close() {
        this.closed.set(true);
    }

    /**
     * reopen the node status
     */
    public void reopen() {
        this.closed.set(false);
    }

    /**
     * get the node open status
     *
     * @return "true" means close
     */
    public boolean isGroupClosed() {
        return this.closed.get();
    }

    /**
     * release idle queryExecutorInPool. the released queryExecutorInPool will be add to
     * the linked deque.
     *
     * @param executorInPool used queryExecutorInPool
     */
    public void releaseExecutor(QueryExecutorInPool executorInPool) {
        // Only an executor that is open, still on this group's host and idle in its transaction
        // goes back to the free deque; anything else is closed through dropExecutor.
        if (!this.isGroupClosed()
                && !executorInPool.isClosed()
                && this.hostSpec.equals(executorInPool.getHostSpec())
                && executorInPool.getTransactionState() == TransactionState.IDLE) {
            // An executor released without first being taken from this group was not counted yet,
            // so it is counted here when remove finds nothing.
            boolean isContained = busyExecutors.remove(executorInPool);
            executorInPool.updateStatusToPooling();
            executorInPool.updateReleaseTime();
            freeExecutors.offerLast(executorInPool);
            if (!isContained) {
                groupExecutorNum.incrementAndGet();
            }
        } else {
            // Closing the group does not close its free executors here; they are closed and
            // uncounted by the next evictDisabledExecutors pass.
            dropExecutor(executorInPool);
        }
    }

    /**
     * close the queryExecutorInPool object and remove it from the group.
     * The normally used queryExecutorInPool should call releaseExecutor.
     *
     * @param executorInPool need drop queryExecutorInPool
     */
    public void dropExecutor(QueryExecutorInPool executorInPool) {
        this.removeExecutor(executorInPool);
        executorInPool.close();
    }

    private void removeExecutor(QueryExecutorInPool executorInPool) {
        // The count drops only when the executor was in busyExecutors, so dropping one twice, or
        // one that was never busy, leaves the count unchanged.
        if (busyExecutors.remove(executorInPool)) {
            groupExecutorNum.decrementAndGet();
        }
    }

    /**
     * get the pool size of the node
     *
     * @return pool size of the node
     */
    public int getGroupExecutorNum() {
        return this.groupExecutorNum.get();
    }

    /**
     * get the free queryExecutorInPool from the group.
     * first, take available queryExecutorInPool from freeExecutors.
     * second, create new queryExecutorInPool.
     *
     * @param smartRouteManager smartRouteManager
     * @param poolKey           poolKey
     * @return valid queryExecutorInPool, may return null
     */
    public QueryExecutorInPool getFreeExecutor(SmartRouteManager smartRouteManager, QueryExecutorPoolKey poolKey,
                                               TenantManager tenantManager, TenantKey tenantKey, long tenantTerm) {
        QueryExecutorInPool executorInPool;
        do {
            // An executor whose switch to using fails is skipped and stays out of the deque; the
            // loop ends once a switch succeeds or the deque is empty.
            executorInPool = freeExecutors.pollFirst();
        } while (executorInPool != null && !executorInPool.updateStatusToUsing());
        // if no available, create a queryExecutorInPool
        if (executorInPool == null) {
            // A closed group never opens new connections, but it can still hand out free executors
            // left in its deque.
            if (!isGroupClosed() && (executorInPool = createExecutor(smartRouteManager, poolKey, tenantManager, tenantKey, tenantTerm)) != null) {
                executorInPool.updateStatusToUsing();
                groupExecutorNum.incrementAndGet();
            }
        }
        if (executorInPool != null) {
            // Every executor handed out is tracked as busy, so a later release or drop can find it
            // and adjust the count.
            busyExecutors.add(executorInPool);
        }
        return executorInPool;
    }

    private QueryExecutorInPool createExecutor(SmartRouteManager smartRouteManager, QueryExecutorPoolKey poolKey,
                                               TenantManager tenantManager, TenantKey tenantKey, long tenantTerm) {
        try {
            Properties props = poolKey.getNewProps();
            QueryExecutor queryExecutor = ConnectionFactory.openConnection(new HostSpec[]{hostSpec},
                    PGProperty.USER.get(props), PGProperty.PG_DBNAME.get(props), props);
            // Anything other than a QueryExecutorImpl is closed and rejected, so the pool only
            // holds that type.
            if (!(queryExecutor instanceof QueryExecutorImpl)) {
                LOGGER.error("QueryExecutor can not cast to QueryExecutorImpl.");
                queryExecutor.close();
                return null;
            }
            if (queryExecutor instanceof TenantQueryExecutorImpl) {
                TenantQueryExecutorImpl tenantQueryExecutor = (TenantQueryExecutorImpl) queryExecutor;
                // Tenant executors get the tenant term the caller read, which ties each connection
                // to that tenant term.
                String uniqueKey = tenantManager.getTenantNodeTracker(tenantKey).generateUniqueKey();
                tenantQueryExecutor.init(tenantKey, TenantServiceTag.DEFAULT, uniqueKey, tenantTerm, tenantManager);
            }
            return new QueryExecutorInPool(queryExecutor, smartRouteManager, poolKey);
        } catch (SQLException e) {
            // Connection failures are logged and turned into null, which the pool treats as a
            // failed node.
            LOGGER.error("Create queryExecutor fail. errMsg:" + StringUtils.filterSensitiveInfo(e.getMessage()));
            return null;
        }
    }

    /**
     * evict idle and heartbeat is invalid queryExecutorInPool; evict closed queryExecutorInPool
     */
    public void evictDisabledExecutors() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("ExecutorsNum in the group, hostSpec:" + hostSpec
                    + ", freeExecutorsNum:" + freeExecutors.size()
                    + ", busyExecutorsNum:" + busyExecutors.size() + ".");
        }
        QueryExecutorInPool executorInPool;
        // The deque is walked from its tail. The loop stops at the first executor that cannot be
        // switched to checking, so the rest are left for the next pass.
        Iterator<QueryExecutorInPool> iterator = freeExecutors.descendingIterator();
        int removeCount = 0;
        while (iterator.hasNext() && (executorInPool = iterator.next()).updateStatusToChecking()) {
            // An executor is closed and uncounted when the group is closed, when it is invalid, or
            // when it has been idle too long.
            if (isGroupClosed() || executorInPool.isInvalid() || executorInPool.isIdle()) {
                iterator.remove();
                executorInPool.close();
                groupExecutorNum.decrementAndGet();
                removeCount++;
            } else if (!executorInPool.updateStatusCheckingDone()) {
                executorInPool.updateStatusToPooling();
                freeExecutors.offerLast(executorInPool);
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Remove freeExecutors, hostSpec:" + hostSpec + ", removeCount:" + removeCount + ".");
        }
        iterator = busyExecutors.iterator();
        removeCount = 0;
        while (iterator.hasNext()) {
            executorInPool = iterator.next();
            // Busy executors are only forgotten here once they are closed; they were closed
            // elsewhere, so only the count is fixed.
            if (executorInPool.isClosed()) {
                iterator.remove();
                groupExecutorNum.decrementAndGet();
                removeCount++;
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Remove busyExecutors, hostSpec:" + hostSpec + ", removeCount:" + removeCount + ".");
        }
    }
}
