/*
 * Hooks the logical and physical calls of a ChainedStreamBuilder. Each @Pre method passes its
 * fixed method name to invalidateUalt. That method goes from the builder to its BaseConnection and
 * then to its query executor, and calls setUaltTxnExpiredWithUnsupportedMethodName(true, name)
 * there.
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
import com.huawei.gaussdb.jdbc.replication.fluent.ChainedStreamBuilder;

import java.sql.SQLException;

@ProxyFor(ChainedStreamBuilder.class)
public class ReplayableChainedStreamBuilder implements Replayable {
    private static final Log LOGGER = Logger.getLogger(ReplayableChainedStreamBuilder.class.getName());

    @Override
    public void invalidateUalt(Object proxy, String methodName) throws SQLException {
        // A null proxy fails this test, and getClass() on it then throws NullPointerException.
        if (!(proxy instanceof ChainedStreamBuilder)) {
            throw new SQLException(String.format("invalid proxy %s", proxy.getClass().getName()));
        }
        ChainedStreamBuilder streamBuilder = (ChainedStreamBuilder) proxy;

        // The handler keeps no executor field; it reads the executor through the builder's
        // BaseConnection, so the flag is set on whichever connection created this builder.
        BaseConnection conn = streamBuilder.getConnection();
        QueryExecutor queryExecutor = conn.tacGetQueryExecutor();
        queryExecutor.setUaltTxnExpiredWithUnsupportedMethodName(true, methodName);
    }

    @Pre
    @Methods(signatures = @Signature(name = "logical", args = {}))
    protected void preForLogical(Object proxy) throws SQLException {
        this.invalidateUalt(proxy, "logical");
    }

    @Pre
    @Methods(signatures = @Signature(name = "physical", args = {}))
    protected void preForPhysical(Object proxy) throws SQLException {
        this.invalidateUalt(proxy, "physical");
    }
}
