package com.huawei.gaussdb.jdbc.smartroute;

import com.huawei.gaussdb.jdbc.core.BaseConnection;
import com.huawei.gaussdb.jdbc.core.ParameterList;
import com.huawei.gaussdb.jdbc.core.Query;
import com.huawei.gaussdb.jdbc.core.QueryExecutor;
import com.huawei.gaussdb.jdbc.core.smartroute.QueryExecutorInPool;
import com.huawei.gaussdb.jdbc.core.v3.SimpleQuery;
import com.huawei.gaussdb.jdbc.util.HostSpec;

import java.sql.SQLException;

/**
 * Every operation is scoped by a QueryExecutorPoolKey. SmartRouteProtocol builds that key from the
 * connection properties, so those properties decide which cached items and executors are shared.
 */
public interface SmartRouteManager {
    boolean enableSmartRoute(QueryExecutorPoolKey key);

    boolean enableSmartRoute(QueryExecutorPoolKey key, BaseConnection baseConnection) throws SQLException;

    QueryExecutorInPool getFreeExecutor(QueryExecutorPoolKey key, HostSpec targetNode, boolean isReadOnly);

    void releaseExecutor(QueryExecutorPoolKey key, QueryExecutor queryExecutorInPool);

    boolean needCloseExecutor(QueryExecutorPoolKey key, QueryExecutor queryExecutor);

    /**
     * Get the cached routing information of the query.
     */
    LocalRouteTableItem getLrtItem(QueryExecutorPoolKey key, SimpleQuery query);

    /**
     * Cache the routing information of the query.
     */
    void putLrtItem(QueryExecutorPoolKey key, SimpleQuery query, LocalRouteTableItem localRouteTableItem);

    /**
     * Return the route node according to query, or return null if can't find it.
     */
    HostSpec getRoutedNode(QueryExecutorPoolKey key, Query query, ParameterList parameterList);

    void refreshRouteNodes(QueryExecutorPoolKey key);
}
