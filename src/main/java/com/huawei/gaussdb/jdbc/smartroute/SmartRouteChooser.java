/*
 * Picks the database node a parameterized statement should go to, from routing items cached by
 * native SQL text. Items are stored with putSqlLrtItem; getRoutedNode looks one up, turns the
 * routed parameter's literal into a long, then maps that long onto the current node array. The
 * mapping uses either round robin over fixed-size value buckets or the item's value ranges.
 * refreshRoutingNodes replaces the whole node array, and a null result means no route could be
 * derived.
 */
package com.huawei.gaussdb.jdbc.smartroute;

import com.huawei.gaussdb.jdbc.core.ParameterList;
import com.huawei.gaussdb.jdbc.core.Query;
import com.huawei.gaussdb.jdbc.core.Utils;
import com.huawei.gaussdb.jdbc.core.v3.SimpleParameterList;
import com.huawei.gaussdb.jdbc.core.v3.SimpleQuery;
import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;
import com.huawei.gaussdb.jdbc.util.ByteConverter;
import com.huawei.gaussdb.jdbc.util.ConcurrentLruCache;
import com.huawei.gaussdb.jdbc.util.HostSpec;
import com.huawei.gaussdb.jdbc.util.SqlConverter;

import java.util.Arrays;

public class SmartRouteChooser {
    private static Log LOGGER = Logger.getLogger(SmartRouteChooser.class.getName());

    private final ConcurrentLruCache<String, LocalRouteTableItem> sqlLrtCache;
    private static final int LRT_CAPACITY = 1024;

    /**
     * Volatile so that an array swapped in by refreshRoutingNodes is seen by threads that are
     * routing at the same time; index i is the node for range i or bucket i.
     */
    private volatile HostSpec[] routingNodes;

    public SmartRouteChooser(HostSpec[] hostSpecs) {
        routingNodes = hostSpecs;
        sqlLrtCache = new ConcurrentLruCache<>(LRT_CAPACITY);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Init routingNodes:" + Arrays.toString(routingNodes) + ".");
        }
    }

    public void refreshRoutingNodes(HostSpec[] hostSpecs) {
        routingNodes = hostSpecs;
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Refresh routingNodes:" + Arrays.toString(routingNodes) + ".");
        }
    }

    /**
     * Get routed node by the sql lrt cache, or null if it can't be found.
     */
    public HostSpec getRoutedNode(Query simpleQuery, ParameterList simpleParameterList) {
        // Only these query and parameter types expose the native SQL, literal values and type oids
        // used below, so any other combination yields null.
        if (simpleQuery instanceof SimpleQuery && simpleParameterList instanceof SimpleParameterList) {
            return getRoutedNodeBySqlLrt(((SimpleQuery) simpleQuery), ((SimpleParameterList) simpleParameterList));
        } else {
            return null;
        }
    }

    /**
     * Cache the LRT item by native sql.
     *
     * @param sql native sql
     * @param lrt lrt item
     */
    public void putSqlLrtItem(String sql, LocalRouteTableItem lrt) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Put lrt, query:" + SqlConverter.maskSql(sql) + ",lrt:" + lrt + ".");
        }
        // Statements with identical native SQL text share one item.
        sqlLrtCache.put(sql, lrt);
    }

    public LocalRouteTableItem getSqlLrtItem(String sql) {
        return sqlLrtCache.get(sql);
    }

    private HostSpec getRoutedNodeBySqlLrt(SimpleQuery simpleQuery, SimpleParameterList simpleParameterList) {
        HostSpec routedNode = null;
        LocalRouteTableItem lrt = getSqlLrtItem(simpleQuery.getNativeSql());
        if (lrt == null) {
            return null;
        }

        // The item's parameter index is 1-based, so valid values run from 1 to the parameter
        // count; any other value gives no route.
        if (lrt.getParamIndex() < 1 || lrt.getParamIndex() > simpleParameterList.getParameterCount()) {
            LOGGER.warn("ParamIndex is invalid, query:" + SqlConverter.maskSql(simpleQuery.getNativeSql())
                    + ", parameterCount:" + simpleParameterList.getParameterCount() + ", lrt:" + lrt + ".");
            return null;
        }

        String paramValue = simpleParameterList.getLiteralValues()[lrt.getParamIndex() - 1];
        if (paramValue == null || paramValue.isEmpty()) {
            return null;
        }

        long routeColVal;
        int paramType = simpleParameterList.getParamTypes()[lrt.getParamIndex() - 1];
        switch (paramType) {
            case 1043: // varchar
            case 0: // unspecified
                // Strings are keyed by their first 8 characters, UTF-8 encoded and zero-padded to
                // 8 bytes, e.g. "ab" becomes 0x61 0x62 plus six zero bytes, read as one long;
                // multibyte text can encode past 8 bytes, and then only the first 8 count.
                if (paramValue.length() > 8) {
                    paramValue = paramValue.substring(0, 8);
                }

                byte[] result = Utils.encodeUTF8(paramValue);
                if (result.length < 8) {
                    result = Arrays.copyOf(result, 8);
                }
                routeColVal = ByteConverter.int8(result, 0);
                break;
            case 21: // int2
            case 23: // int4
            case 20: // int8
                // parseLong throws NumberFormatException if the literal is not a valid long.
                routeColVal = Long.parseLong(paramValue);
                break;
            default:
                LOGGER.warn("Smart route unsupported param type. oid:" + paramType + ".");
                return null;
        }

        routedNode = getRoutedNodeByLrt(lrt, routeColVal);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Get routed node by sqlLrt, paramValue:" + paramValue + ", routeColVal:" + routeColVal
                    + ", routedNode:" + routedNode + ", lrt:" + lrt +  ".");
        }
        return routedNode;
    }

    private HostSpec getRoutedNodeByLrt(LocalRouteTableItem lrt, long routeColVal) {
        LocalRouteTableItem.Range[] lrtRanges = lrt.getNodeRange();
        int roundRobinRange = lrt.getRoundRobinRange(); // ROUND_ROBIN_RANGE
        // Round robin applies only with a positive bucket size and every range 0..0 (or no
        // ranges); any nonzero bound switches to range lookup.
        boolean useRoundRobinRage = roundRobinRange > 0;
        if (useRoundRobinRage) {
            for (LocalRouteTableItem.Range lrtRange : lrtRanges) {
                if (lrtRange.getMin() != 0 || lrtRange.getMax() !=0) {
                    useRoundRobinRage = false;
                    break;
                }
            }
        }
        // Reads the volatile field once so that the whole lookup indexes one array even if a
        // refresh happens meanwhile.
        HostSpec[] hostSpecs = this.routingNodes;
        HostSpec routedNode;
        if (useRoundRobinRage) {
            // Round robin by using ROUND_ROBIN_RANGE
            int i = (int)Math.abs((routeColVal / roundRobinRange) % hostSpecs.length);
            routedNode = hostSpecs[i];
        } else {
            // use the ranges
            int selectedIndex = 0;
            routedNode = null;
            // Stops at the first range whose max is at or above the value, e.g. maxes 100, 200,
            // 300 and value 150 pick node 1. A value above every max stays on the last range,
            // fewer nodes than ranges stops at the last node, no nodes gives null and no ranges
            // gives node 0.
            while (selectedIndex < hostSpecs.length) {
                routedNode = hostSpecs[selectedIndex];
                if (selectedIndex < lrtRanges.length - 1 && lrtRanges[selectedIndex].getMax() < routeColVal) {
                    selectedIndex++;
                } else {
                    // find the end of lrtRanges or route Node.
                    break;
                }
            }
        }
        return routedNode;
    }
}
