/*
 * Reads the cluster node ID out of a query filter.
 */
package com.lanrilor.iiot.apps.tdstore.common;

import com.lanrilor.snest.engine.rule.Filter;

public class CommonUtils {

    /**
     * 条件中 cluster_node_id 的值，没有时返回 null
     */
    public static String getClusterNodeIdByFilter(Filter filter) {
        if (filter != null) {
            for (Object item : filter) {
                // Items are checked in iteration order and the first condition on the
                // CLUSTER_NODE_ID field wins; a null value gives null, and any other value is
                // turned into text, e.g. 3 gives "3".
                if (item instanceof Filter.FilterOp && TDStoreConstant.CLUSTER_NODE_ID.equals(((Filter.FilterOp) item).getField())) {
                    Object value = ((Filter.FilterOp) item).getValue();
                    return value == null ? null : String.valueOf(value);
                }
            }
        }
        return null;
    }
}
