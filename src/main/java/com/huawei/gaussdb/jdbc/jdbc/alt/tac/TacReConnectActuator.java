/*
 * Reconnects one cluster's connections and then releases them. reConnect first runs the context's
 * reconnect function over every TacReConnectInfo as a batch limited to two minutes. It then
 * gathers the non-null PGConnections from the same list and passes them to TacReConnectUtil to be
 * reset and unlocked. The unlock step runs even when the batch fails, because the batch's
 * ALTException is only logged.
 */
package com.huawei.gaussdb.jdbc.jdbc.alt.tac;

import com.huawei.gaussdb.jdbc.PGConnection;
import com.huawei.gaussdb.jdbc.jdbc.alt.batch.TacBatchExecution;
import com.huawei.gaussdb.jdbc.jdbc.alt.cluster.ALTContext;
import com.huawei.gaussdb.jdbc.jdbc.alt.exception.ALTException;
import com.huawei.gaussdb.jdbc.jdbc.alt.util.LoggerUtil;
import com.huawei.gaussdb.jdbc.jdbc.alt.util.TacReConnectUtil;
import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class TacReConnectActuator {

    private static final Log LOGGER = Logger.getLogger(TacReConnectActuator.class.getName());
    /**
     * Two minutes, that is 120000 ms, the time limit given to the reconnect batch.
     */
    private static final long RECONNECT_DN_TIMEOUT = TimeUnit.MINUTES.toMillis(2);
    private final String altClusterId;
    private final List<TacReConnectInfo> tacReConnectInfoList;
    private final ALTContext context;

    public TacReConnectActuator(ALTContext context, String altClusterId,
        List<TacReConnectInfo> tacReConnectInfoList) {
        this.tacReConnectInfoList = tacReConnectInfoList;
        this.altClusterId = altClusterId;
        this.context = context;
    }

    public String getAltClusterId() {
        return altClusterId;
    }

    /**
     * The order matters: connections are unlocked only after the reconnect batch has finished or
     * given up.
     */
    public void reConnect() {
        reconnectToDN();
        unlockPgConn();
    }

    private void reconnectToDN() {
        LoggerUtil.debug(LOGGER, "Begin reconnect to DN, the size of DN is "
            + tacReConnectInfoList.size());

        // Each list entry is one input to the context's reconnect function. The Boolean results
        // are not read here.
        TacBatchExecution<TacReConnectInfo, Boolean> tacBatchExecution = new TacBatchExecution<>(
            tacReConnectInfoList, context.buildReconnectFunction());
        try {
            tacBatchExecution.execute(RECONNECT_DN_TIMEOUT);
        } catch (ALTException e) {
            // A batch failure is logged as a warning and not rethrown, so reConnect still goes on
            // to unlock the connections.
            LoggerUtil.warn(LOGGER, e.getMessage());
        }

        LoggerUtil.debug(LOGGER, "DN reconnection completed");
    }

    /**
     * TacTaskProcessingTask.stopTac also calls this on its own, to release connections without
     * reconnecting. A null or empty list returns at once.
     */
    public void unlockPgConn() {
        if (tacReConnectInfoList == null || tacReConnectInfoList.isEmpty()) {
            return;
        }

        List<PGConnection> pgConnections = new ArrayList<>();
        for (TacReConnectInfo tacReConnectInfo : tacReConnectInfoList) {
            PGConnection con = tacReConnectInfo.getPgConnection();
            // Entries without a connection are skipped, so only real connections reach the
            // reset-and-unlock utility.
            if (con != null) {
                pgConnections.add(con);
            }
        }

        TacReConnectUtil.resetAndUnlockCons(pgConnections);
    }

    @Override
    public String toString() {
        return "TacReConnectActuator{" + "altClusterId='" + altClusterId + '\''
            + ", tacReConnectInfoListSize=" + tacReConnectInfoList.size() + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TacReConnectActuator)) {
            return false;
        }
        TacReConnectActuator that = (TacReConnectActuator) o;
        return Objects.equals(altClusterId, that.altClusterId)
            && Objects.equals(tacReConnectInfoList, that.tacReConnectInfoList);
    }

    @Override
    public int hashCode() {
        return Objects.hash(altClusterId, tacReConnectInfoList);
    }

}
