/*
 * Moves a connection onto a freshly opened node and registers it with a connection tracker. It
 * takes the connection properties, adds the ALT cluster id, and opens a new query executor from
 * them. It then copies the new executor's socket address, LAN host and stream into the
 * connection's existing executor and reapplies the saved GUC parameters. UALT is turned off and
 * skip-abort is turned on for the switch, and both are reset afterwards.
 */
package com.huawei.gaussdb.jdbc.jdbc.alt.batch;

import com.huawei.gaussdb.jdbc.Driver;
import com.huawei.gaussdb.jdbc.PGConnection;
import com.huawei.gaussdb.jdbc.PGProperty;
import com.huawei.gaussdb.jdbc.core.QueryExecutor;
import com.huawei.gaussdb.jdbc.core.v3.ConnectionFactoryImpl;
import com.huawei.gaussdb.jdbc.core.v3.QueryExecutorImpl;
import com.huawei.gaussdb.jdbc.jdbc.PgConnection;
import com.huawei.gaussdb.jdbc.jdbc.alt.exception.ALTException;
import com.huawei.gaussdb.jdbc.jdbc.alt.fan.DBConnectionTracker;
import com.huawei.gaussdb.jdbc.jdbc.alt.tac.TacReConnectInfo;
import com.huawei.gaussdb.jdbc.jdbc.alt.util.LoggerUtil;
import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;
import com.huawei.gaussdb.jdbc.util.HostSpec;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Objects;
import java.util.Properties;

/**
 * Reconnects a connection to a new node and restores its GUC parameters.
 */
public class ReConnectFunction implements Function<TacReConnectInfo, Boolean> {
    private static final Log LOGGER = Logger.getLogger(ReConnectFunction.class.getName());
    /**
     * Receives every connection handled by apply, and also the host-to-LAN mapping of each new
     * executor.
     */
    private final DBConnectionTracker dbConnectionTracker;

    /**
     * Instantiates a new Re connect function.
     *
     * @param dbConnectionTracker the db connection tracker
     */
    public ReConnectFunction (DBConnectionTracker dbConnectionTracker) {
        this.dbConnectionTracker = dbConnectionTracker;
    }

    @Override
    public Boolean apply(TacReConnectInfo tacReConnectInfo) {
        String altClusterId = tacReConnectInfo.getAltClusterId();
        PGConnection pgConnection = tacReConnectInfo.getPgConnection();
        // Other PGConnection implementations return false right away and are never registered with
        // the tracker.
        if (!(pgConnection instanceof PgConnection)) {
            return false;
        }

        PgConnection con = (PgConnection) pgConnection;
        Properties properties = new Properties();
        // With any other executor type the properties start empty, so the host, user and database
        // lookups in buildNewQueryExecutor see only the cluster id.
        if (con.tacGetQueryExecutor() instanceof QueryExecutorImpl) {
            properties = ((QueryExecutorImpl) con.tacGetQueryExecutor()).getProps();
        }
        PGProperty.ALT_CLUSTER_ID.set(properties, altClusterId);
        QueryExecutor queryExecutor = con.tacGetQueryExecutor();

        boolean uAltEnabled = queryExecutor.isUaltEnabled();
        try {
            queryExecutor.setUaltEnabled(false);
            queryExecutor.setSkipAbort(true);

            // The new executor is built before anything is changed, so an ALTException here
            // reaches the catch block with the old executor untouched.
            QueryExecutor newQE = buildNewQueryExecutor(properties);
            queryExecutor.setSocketAddress(newQE.getSocketAddress());
            queryExecutor.setLanHostSpec(newQE.getLanHostSpec().getHost());
            queryExecutor.setPlannedPgStream(newQE.getPGStream());

            con.setSocketAddress(newQE.getSocketAddress());
            con.setGUCParamsInConnection(tacReConnectInfo.getGucParams());
        } catch (ALTException e) {
            LoggerUtil.warn(LOGGER, "ReConnect fail, The connection " + con.getSocketAddress() +
                    " loses the ALT feature and becomes a normal connection.");
            // The connection is marked TAC-invalid but is still registered below, and apply still
            // returns true.
            con.setTacInValid(true);
        } finally {
            queryExecutor.setUaltEnabled(uAltEnabled);
            queryExecutor.setSkipAbort(false);
        }

        // This line runs after a successful switch and after an ALTException alike.
        dbConnectionTracker.addConnectionItem(con, properties);
        return true;
    }

    private QueryExecutor buildNewQueryExecutor(Properties properties) throws ALTException {
        // The hosts, user and database are all read from the same properties that apply filled.
        HostSpec[] urlHostSpecs = Driver.getURLHostSpecs(properties);
        String user = Driver.GetUser(properties);
        String database = Driver.GetDatabase(properties);
        try {
            QueryExecutor queryExecutor = ConnectionFactoryImpl.openConnection(urlHostSpecs, user, database, properties);
            String lanHostSpec = ConnectionFactoryImpl.queryFanInfo(queryExecutor);
            queryExecutor.setLanHostSpec(lanHostSpec);
            // The new executor's host is mapped to its LAN host in the tracker before the executor
            // is returned.
            dbConnectionTracker.recordIPMap(queryExecutor.getHostSpec(), queryExecutor.getLanHostSpec());
            return queryExecutor;
        } catch (SQLException sqlException) {
            LoggerUtil.warn(LOGGER, "Can't build new queryExecutor with DN : " + sqlException.getMessage());
        } catch (IOException e) {
            LoggerUtil.warn(LOGGER, "Can't queryFanInfo from database : " + e.getMessage());
        }
        throw new ALTException("can't build new queryExecutor : " + Arrays.toString(urlHostSpecs));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ReConnectFunction)) {
            return false;
        }
        ReConnectFunction that = (ReConnectFunction) o;
        // Equality and the hash depend only on the tracker instance.
        return Objects.equals(dbConnectionTracker, that.dbConnectionTracker);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dbConnectionTracker);
    }

    @Override
    public String toString() {
        return "ReConnectFunction{" +
                ", dbConnectionTracker=" + dbConnectionTracker +
                '}';
    }
}
