/*
 * Keeps one QueryExecutorPool per QueryExecutorPoolKey in a process-wide singleton, and passes
 * each per-key operation to that key's pool: handing out and returning executors, route table
 * lookups, node routing and refresh. A pool is created only after enableSmartRoute(key,
 * connection) finds a smartroutepolicy other than NONE for the connection's database in
 * pg_database. Until then the key-based methods fall back to null, false or no-op, or, when an
 * executor is released, to closing it. The code here adds pools to the map but never removes them.
 */
package com.huawei.gaussdb.jdbc.smartroute;

import com.huawei.gaussdb.jdbc.core.BaseConnection;
import com.huawei.gaussdb.jdbc.core.ParameterList;
import com.huawei.gaussdb.jdbc.core.Query;
import com.huawei.gaussdb.jdbc.core.QueryExecutor;
import com.huawei.gaussdb.jdbc.core.smartroute.QueryExecutorInPool;
import com.huawei.gaussdb.jdbc.core.tenant.TenantQueryExecutorImpl;
import com.huawei.gaussdb.jdbc.core.v3.SimpleQuery;
import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;
import com.huawei.gaussdb.jdbc.smartroute.enums.SmartRoutePolicy;
import com.huawei.gaussdb.jdbc.tenant.TenantManager;
import com.huawei.gaussdb.jdbc.tenant.data.TenantKey;
import com.huawei.gaussdb.jdbc.util.HostSpec;
import com.huawei.gaussdb.jdbc.util.PSQLState;
import com.huawei.gaussdb.jdbc.util.StringUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SmartRouteManager in the global mode.
 */
public class GlobalSmartRouteManager implements SmartRouteManager {
    private static final Log LOGGER = Logger.getLogger(GlobalSmartRouteManager.class.getName());
    /**
     * Reads the whole pg_database row for the current database. The smartroutepolicy column is
     * then located by name, so servers without that column are handled in the catch below.
     */
    private static final String POLICY_QUERY_SQL = "select * from pg_catalog.pg_database where datname = ?";
    /**
     * A concurrent map, so lookups from many connections need no lock. Creation is serialized
     * separately inside enableSmartRoute.
     */
    private final Map<QueryExecutorPoolKey, QueryExecutorPool> executorPoolMap = new ConcurrentHashMap<>();

    private GlobalSmartRouteManager() {
    }

    public static GlobalSmartRouteManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Holder idiom: the JVM creates INSTANCE on the first getInstance call, and class
     * initialization makes that creation thread-safe.
     */
    private static class SingletonHolder {
        private static final GlobalSmartRouteManager INSTANCE = new GlobalSmartRouteManager();
    }

    /**
     * A cheap check with no database access. It is true only if a pool was already created for
     * this key.
     */
    @Override
    public boolean enableSmartRoute(QueryExecutorPoolKey key) {
        return executorPoolMap.containsKey(key);
    }

    @Override
    public boolean enableSmartRoute(QueryExecutorPoolKey key, BaseConnection connection) throws SQLException {
        // Fast path without locking when a pool already exists for the key.
        if (executorPoolMap.containsKey(key)) {
            return true;
        }

        final QueryExecutor queryExecutor = connection.getQueryExecutor();
        final String database = queryExecutor.getDatabase();

        // intern() returns one canonical String per database name, so all threads enabling the
        // same database lock the same object. Different keys on the same database also wait for
        // each other here.
        synchronized (database.intern()) {
            // Check again inside the lock in case another thread already created the pool.
            if (executorPoolMap.containsKey(key)) {
                return true;
            }

            // Query the smartRoutePolicy parameter.
            SmartRoutePolicy policy = SmartRoutePolicy.NONE;
            // Exceptions from prepareStatement or setString are outside the inner try and
            // propagate to the caller instead of returning false.
            try (PreparedStatement pstmt = connection.prepareStatement(POLICY_QUERY_SQL)) {
                pstmt.setString(1, database);
                try (ResultSet resultSet = pstmt.executeQuery()) {
                    // findColumn throws if the column is absent. The catch below treats the
                    // undefined-column SQL state as a warning and anything else as an error.
                    int index = resultSet.findColumn("smartroutepolicy");
                    // If no row matches, policy stays NONE and the method returns false below.
                    if (index > 0 && resultSet.next()) {
                        policy = SmartRoutePolicy.getSmartRoutePolicy(resultSet.getString(index));
                    }
                } catch (SQLException error) {
                    if (PSQLState.UNDEFINED_COLUMN.getState().equals(error.getSQLState())) {
                        LOGGER.warn("The smartroutepolicy column is not found.");
                    } else {
                        LOGGER.error("An error occurred while querying the smartroutepolicy, errMsg:"
                                + StringUtils.filterSensitiveInfo(error.getMessage()));
                    }
                    // Any query failure disables routing for this call without storing a pool, so
                    // a later call queries the database again.
                    return false;
                }
            }

            // NONE also covers a missing row or column value. No pool is stored, so every later
            // call for this key repeats the query.
            if (policy == SmartRoutePolicy.NONE) {
                LOGGER.warn("The smartroutepolicy is none in the database:" + database + ".");
                return false;
            }

            TenantKey tenantKey = null;
            TenantManager tenantManager = null;
            // Only tenant-aware executors supply a tenant key and manager. For any other executor
            // the pool receives nulls.
            if (queryExecutor instanceof TenantQueryExecutorImpl) {
                tenantKey = ((TenantQueryExecutorImpl) queryExecutor).getTenantKey();
                tenantManager = ((TenantQueryExecutorImpl) queryExecutor).getTenantManager();
            }

            // The put happens inside the lock, so the next thread waiting on this database sees
            // the pool in its second check.
            executorPoolMap.put(key, new QueryExecutorPool(this, key, tenantKey, tenantManager));
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("SmartRoute is enabled for the database:" + database + ".");
            }
            return true;
        }
    }

    @Override
    public QueryExecutorInPool getFreeExecutor(QueryExecutorPoolKey key, HostSpec hs, boolean needValidate) {
        QueryExecutorPool pool;
        // A null key or a missing pool means smart routing is off for this key, so the caller gets
        // no executor.
        if (key == null || (pool = executorPoolMap.get(key)) == null) {
            return null;
        }
        return pool.getFreeExecutor(hs, needValidate);
    }

    @Override
    public void releaseExecutor(QueryExecutorPoolKey key, QueryExecutor queryExecutor) {
        if (queryExecutor == null) {
            return;
        }
        // Only pooled executors can go back to a pool. Others are logged and left untouched.
        if (!(queryExecutor instanceof QueryExecutorInPool)) {
            LOGGER.warn("[" + queryExecutor.getSocketAddress() + "] QueryExecutor not instanceof "
                    + QueryExecutorInPool.class.getSimpleName() + ".");
            return;
        }

        QueryExecutorPool pool;
        // Without a pool the executor has nowhere to return to, so it is closed at once.
        if (key == null || (pool = executorPoolMap.get(key)) == null) {
            ((QueryExecutorInPool) queryExecutor).close();
            return;
        }
        pool.releaseExecutor((QueryExecutorInPool) queryExecutor);
    }

    /**
     * Matches releaseExecutor: with no pool the answer is true, so the caller closes the executor.
     * A non-pooled executor gives false, and otherwise the pool decides.
     */
    @Override
    public boolean needCloseExecutor(QueryExecutorPoolKey key, QueryExecutor queryExecutor) {
        if (queryExecutor == null) {
            return false;
        }
        if (!(queryExecutor instanceof QueryExecutorInPool)) {
            LOGGER.warn("[" + queryExecutor.getSocketAddress() + "] QueryExecutor not instanceof "
                    + QueryExecutorInPool.class.getSimpleName() + ".");
            return false;
        }

        QueryExecutorPool pool;
        if (key == null || (pool = executorPoolMap.get(key)) == null) {
            return true;
        }
        return pool.needCloseExecutor((QueryExecutorInPool) queryExecutor);
    }

    @Override
    public LocalRouteTableItem getLrtItem(QueryExecutorPoolKey key, SimpleQuery query) {
        QueryExecutorPool pool;
        if (key == null || (pool = executorPoolMap.get(key)) == null) {
            return null;
        }
        return pool.getLrtItem(query);
    }

    @Override
    public void putLrtItem(QueryExecutorPoolKey key, SimpleQuery query, LocalRouteTableItem item) {
        QueryExecutorPool pool;
        if (key == null || (pool = executorPoolMap.get(key)) == null) {
            return;
        }
        pool.putLrtItem(query, item);
    }

    @Override
    public HostSpec getRoutedNode(QueryExecutorPoolKey key, Query query, ParameterList parameter) {
        QueryExecutorPool pool;
        if (key == null || (pool = executorPoolMap.get(key)) == null) {
            return null;
        }
        return pool.getRoutedNode(query, parameter);
    }

    @Override
    public void refreshRouteNodes(QueryExecutorPoolKey key) {
        QueryExecutorPool pool;
        if (key == null || (pool = executorPoolMap.get(key)) == null) {
            return;
        }
        pool.refreshRouteNodes();
    }
}
