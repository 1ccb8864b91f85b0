/*
 * Hooks the creation of a replication slot, the removal of a slot and the start of a stream on a
 * PGReplicationConnection. Each @Pre method is bound to one signature and passes that method's
 * name to invalidateUalt. invalidateUalt goes from the replication connection to its
 * BaseConnection and calls setUaltTxnExpiredWithUnsupportedMethodName(true, name) on its query
 * executor.
 */
package com.huawei.gaussdb.jdbc.jdbc.alt.replay;

import com.huawei.gaussdb.jdbc.core.BaseConnection;
import com.huawei.gaussdb.jdbc.core.QueryExecutor;
import com.huawei.gaussdb.jdbc.jdbc.alt.proxy.annotation.Methods;
import com.huawei.gaussdb.jdbc.jdbc.alt.proxy.annotation.Pre;
import com.huawei.gaussdb.jdbc.jdbc.alt.proxy.annotation.ProxyFor;
import com.huawei.gaussdb.jdbc.jdbc.alt.proxy.annotation.Signature;
import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;
import com.huawei.gaussdb.jdbc.replication.PGReplicationConnection;

import java.sql.SQLException;

@ProxyFor(PGReplicationConnection.class)
public class ReplayableReplicationConnection implements Replayable {
    private static final Log LOGGER = Logger.getLogger(ReplayableReplicationConnection.class.getName());

    @Override
    public void invalidateUalt(Object proxy, String methodName) throws SQLException {
        // Only PGReplicationConnection instances pass; any other object gets an SQLException
        // naming its class, and null throws NullPointerException at getClass().
        if (!(proxy instanceof PGReplicationConnection)) {
            throw new SQLException(String.format("invalid proxy %s", proxy.getClass().getName()));
        }

        PGReplicationConnection replConn = (PGReplicationConnection) proxy;
        BaseConnection baseConnection = replConn.getConnection();
        QueryExecutor queryExecutor = baseConnection.tacGetQueryExecutor();

        queryExecutor.setUaltTxnExpiredWithUnsupportedMethodName(true, methodName);
    }

    /**
     * Bound only to the createReplicationSlot() signature with no arguments.
     */
    @Pre
    @Methods(signatures = @Signature(name = "createReplicationSlot", args = {}))
    protected void preForCreateReplicationSlot(Object proxy) throws SQLException {
        this.invalidateUalt(proxy, "createReplicationSlot");
    }

    /**
     * The String argument of dropReplicationSlot never reaches this hook, which receives only the
     * proxy, so the record holds just the method name.
     */
    @Pre
    @Methods(signatures = @Signature(name = "dropReplicationSlot", args = String.class))
    protected void preForDropReplicationSlot(Object proxy) throws SQLException {
        this.invalidateUalt(proxy, "dropReplicationSlot");
    }

    @Pre
    @Methods(signatures = @Signature(name = "replicationStream", args = {}))
    protected void preForReplicationStream(Object proxy) throws SQLException {
        this.invalidateUalt(proxy, "replicationStream");
    }
}
