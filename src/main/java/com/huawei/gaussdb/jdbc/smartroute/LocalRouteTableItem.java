/*
 * Holds the routing data that GlobalSmartRouteManager stores and looks up per SimpleQuery: schema,
 * table and column names, a parameter index, an array of node ranges, a round-robin range and a
 * version. It implements LruCacheVal through a volatile access time that is stamped at
 * construction and changed through setAccessTime. All other fields are final. The Range array is
 * stored and returned without copying, so changes to it by a caller show up in the item.
 */
package com.huawei.gaussdb.jdbc.smartroute;

import com.huawei.gaussdb.jdbc.util.LruCacheVal;

import java.util.Arrays;
import java.util.Objects;

public class LocalRouteTableItem implements LruCacheVal {
    private final String schemaName;
    private final String tableName;
    private final String colName;
    private final int paramIndex;
    private final Range[] nodeRange;
    private final int roundRobinRange;
    private final long version;
    /**
     * volatile, so a time written by one thread is seen by others. It is left out of equals,
     * hashCode and toString, so touching an item does not change its identity.
     */
    private volatile long accessTime;

    public LocalRouteTableItem(String schemaName, String tableName, String colName, int paramIndex,
                               Range[] nodeRange, int roundRobinRange, long version) {
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.colName = colName;
        this.paramIndex = paramIndex;
        this.nodeRange = nodeRange;
        this.roundRobinRange = roundRobinRange;
        this.version = version;
        this.accessTime = System.currentTimeMillis();
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getTableName() {
        return tableName;
    }

    public int getParamIndex() {
        return paramIndex;
    }

    public String getColName() {
        return colName;
    }

    public Range[] getNodeRange() {
        return nodeRange;
    }

    public int getRoundRobinRange() {
        return roundRobinRange;
    }

    public long getVersion() {
        return version;
    }

    @Override
    public long getAccessTime() {
        return accessTime;
    }

    @Override
    public void setAccessTime(long accessTime) {
        this.accessTime = accessTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LocalRouteTableItem)) {
            return false;
        }
        LocalRouteTableItem that = (LocalRouteTableItem) o;

        // Range defines no equals, so Arrays.equals compares ranges by reference. Two items whose
        // ranges have the same bounds but are separate Range objects are unequal.
        return paramIndex == that.paramIndex
                && roundRobinRange == that.roundRobinRange
                && version == that.version
                && Objects.equals(schemaName, that.schemaName)
                && Objects.equals(tableName, that.tableName)
                && Objects.equals(colName, that.colName)
                && Arrays.equals(nodeRange, that.nodeRange);
    }

    @Override
    public int hashCode() {
        // version is left out of the hash. Equal items still hash equally, because equals checks
        // every field used here.
        int result = Objects.hash(schemaName, tableName, colName, paramIndex, roundRobinRange);
        result = 31 * result + Arrays.hashCode(nodeRange);
        return result;
    }

    @Override
    public String toString() {
        return "LocalRouteTableItem{"
                + "schemaName='" + schemaName + '\''
                + ", tableName='" + tableName + '\''
                + ", colName='" + colName + '\''
                + ", paramIndex=" + paramIndex
                + ", nodeRange=" + Arrays.toString(nodeRange)
                + ", roundRobinRange=" + roundRobinRange
                + ", version=" + version
                + '}';
    }

    /**
     * A pair of long bounds printed as [min,max]; for example, new Range(0, 99) prints [0,99]. The
     * constructor takes the two bounds in any order without checking them.
     */
    public static class Range {
        private final long min;
        private final long max;

        public Range(long min, long max) {
            this.min = min;
            this.max = max;
        }

        public long getMin() {
            return min;
        }

        public long getMax() {
            return max;
        }

        @Override
        public String toString() {
            return "[" + min + "," + max + "]";
        }
    }
}
