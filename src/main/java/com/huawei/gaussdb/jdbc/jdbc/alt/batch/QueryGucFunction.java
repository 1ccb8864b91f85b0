/*
 * Builds a reconnect record for one connection: it pairs a fixed ALT cluster id with the
 * connection and with the GUC parameters read from it. While it reads, the connection's UALT flag
 * is turned off and skip-abort is turned on, and both are reset in the finally block.
 */
package com.huawei.gaussdb.jdbc.jdbc.alt.batch;

import com.huawei.gaussdb.jdbc.PGConnection;
import com.huawei.gaussdb.jdbc.core.QueryExecutor;
import com.huawei.gaussdb.jdbc.jdbc.alt.tac.TacReConnectInfo;
import com.huawei.gaussdb.jdbc.jdbc.alt.util.TacReConnectUtil;

import java.util.Objects;

public class QueryGucFunction implements Function<PGConnection, TacReConnectInfo> {
    private final String altClusterId;

    /**
     * Instantiates a new query guc function.
     *
     * @param altClusterId the alt cluster id
     */
    public QueryGucFunction(String altClusterId) {
        this.altClusterId = altClusterId;
    }

    @Override
    public TacReConnectInfo apply(PGConnection pgConnection) {
        QueryExecutor queryExecutor = pgConnection.tacGetQueryExecutor();

        // The flag is saved so the finally block can put it back whether the read succeeds or
        // throws.
        boolean uAltEnabled = queryExecutor.isUaltEnabled();
        try {
            queryExecutor.setUaltEnabled(false);
            queryExecutor.setSkipAbort(true);
            TacReConnectInfo tacReConnectInfo = new TacReConnectInfo();
            tacReConnectInfo.setAltClusterId(altClusterId);
            tacReConnectInfo.setPgConnection(pgConnection);
            tacReConnectInfo.setGucParams(TacReConnectUtil.queryGUCParams(pgConnection));
            return tacReConnectInfo;
        } finally {
            // UALT is set back to its saved value, but skip-abort is always set to false, whatever
            // it was before.
            queryExecutor.setUaltEnabled(uAltEnabled);
            queryExecutor.setSkipAbort(false);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof QueryGucFunction)) {
            return false;
        }
        QueryGucFunction that = (QueryGucFunction) o;
        // Equality and the hash depend only on the cluster id, so two instances built with the
        // same id are interchangeable.
        return Objects.equals(altClusterId, that.altClusterId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(altClusterId);
    }

    @Override
    public String toString() {
        return "QueryGucFunction{" +
                "altClusterId='" + altClusterId + '\'' +
                '}';
    }
}
