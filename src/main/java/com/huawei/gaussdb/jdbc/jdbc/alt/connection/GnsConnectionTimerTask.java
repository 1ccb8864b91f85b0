/*
 * Keeps one GnsConnectTask per ALT cluster alive and sends it heartbeats, each time run is called.
 * The GnsConnectionMonitor in the shared ALTContext is the shared state: it holds the registered
 * task under the cluster id taken from the properties. Each run first checks that task and either
 * starts a new connection on the ALT thread pool or closes a disconnected one. It then looks the
 * task up again and sends a heartbeat only if that task is connected.
 */
package com.huawei.gaussdb.jdbc.jdbc.alt.connection;

import com.huawei.gaussdb.jdbc.jdbc.alt.cluster.ALTContext;
import com.huawei.gaussdb.jdbc.jdbc.alt.cluster.ALTThreadPool;
import com.huawei.gaussdb.jdbc.jdbc.alt.enums.GnsConnStatus;
import com.huawei.gaussdb.jdbc.jdbc.alt.util.LoggerUtil;
import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;
import com.huawei.gaussdb.jdbc.util.HostSpec;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

/**
 * 周期性建连和发送心跳的任务
 */
public class GnsConnectionTimerTask implements Runnable {
    /**
     * Log output appears under the GnsConnectionFactoryImpl logger name, not this class's name.
     */
    private static final Log LOGGER = Logger.getLogger(GnsConnectionFactoryImpl.class.getName());

    private final Properties properties;
    private final String altClusterId;
    private final ALTContext context;

    public GnsConnectionTimerTask(Properties properties, ALTContext context) {
        this.properties = properties;
        // Read once here; it is the key for every lookup and registration in the monitor.
        this.altClusterId = GnsConnectionPropParser.getAltClusterId(properties);
        this.context = context;
    }

    @Override
    public void run() {
        // Reconnecting before the heartbeat lets a task registered in this same run get its first
        // heartbeat right away.
        reConnectGnsIfNeeded();
        sendHeadBeatPackage();
    }

    /**
     * 如果没有任务，或任务已关闭且未超时，重新建连
     * 如果是断连状态，将其关闭
     */
    private void reConnectGnsIfNeeded() {
        GnsConnectTask gnsConnectTask = findGnsConnectTask();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Gns task status: %s.",
                    gnsConnectTask == null ? null : gnsConnectTask.getGnsConnStatus()));
        }

        // A closed task that reports a TAC timeout is left as it is and not reconnected; a missing
        // task always triggers a reconnect.
        if (gnsConnectTask == null || (gnsConnectTask.isClosed() && !gnsConnectTask.isTacTimeout())) {
            reConnectGns();
            return;
        }
        // A disconnected task is only marked TIME_OUT and closed here; any reconnect is left to a
        // later run.
        if (gnsConnectTask.isDisconnected()) {
            // 断连状态，需要关闭
            gnsConnectTask.setGnsConnStatus(GnsConnStatus.TIME_OUT);
            gnsConnectTask.close();
        }
    }

    /**
     * 连gns
     */
    private void reConnectGns() {
        LoggerUtil.debug(LOGGER, "Gns disconnected, reconnect to gns.");
        List<HostSpec> gnsHostSpecs = GnsConnectionPropParser.getGnsHostSpecs(properties);
        Collections.shuffle(gnsHostSpecs);
        GnsConnectTask gnsConnectTask = new GnsConnectTask(properties, context);
        // Locking before the task starts on the pool thread lets waitOnLock block until the task
        // releases the lock or the timeout runs out.
        gnsConnectTask.lock();
        executeTask(gnsConnectTask);
        // On timeout the new task is not registered, so the monitor still holds whatever it had
        // before and the next run checks again.
        if (!gnsConnectTask.waitOnLock(getAllGnsConnectTimeout())) {
            LoggerUtil.warn(LOGGER, "Connect to gns timeout.");
            // 连接超时，修改状态
            gnsConnectTask.setGnsConnStatus(GnsConnStatus.TIME_OUT);
            return;
        }

        // 把任务登记到监控器中
        addGnsConnectTask(gnsConnectTask);
    }

    private void sendHeadBeatPackage() {
        GnsConnectTask gnsConnectTask = findGnsConnectTask();
        if (gnsConnectTask == null) {
            return;
        }
        // Heartbeats go only to a CONNECTED task with a non-null connection; any other state is
        // skipped without logging.
        if (gnsConnectTask.getGnsConnStatus() != GnsConnStatus.CONNECTED) {
            return;
        }
        GnsConnection conn = gnsConnectTask.getConn();
        if (conn == null) {
            return;
        }
        try {
            conn.sendHeartBeatPacket();
        } catch (IOException e) {
            LoggerUtil.debug(LOGGER, "Fail to send heart beat packet.");
        }
    }

    private void executeTask(Runnable runnable) {
        ALTThreadPool altThreadPool = context.getALTThreadPool();
        altThreadPool.executeTask(runnable);
    }

    private void addGnsConnectTask(GnsConnectTask gnsConnectTask) {
        GnsConnectionMonitor gnsConnectionMonitor = context.getGnsConnectionMonitor();
        gnsConnectionMonitor.addGnsConnectTask(altClusterId, gnsConnectTask);
    }

    private GnsConnectTask findGnsConnectTask() {
        GnsConnectionMonitor gnsConnectionMonitor = context.getGnsConnectionMonitor();
        return gnsConnectionMonitor.findGnsConnectTask(altClusterId);
    }

    /**
     * The host list is read again, and its size and the cluster id are passed to the monitor to
     * get the total wait for all GNS hosts.
     */
    private long getAllGnsConnectTimeout() {
        GnsConnectionMonitor gnsConnectionMonitor = context.getGnsConnectionMonitor();
        List<HostSpec> gnsHostSpecs = GnsConnectionPropParser.getGnsHostSpecs(properties);
        return gnsConnectionMonitor.getAllGnsConnectTimeout(altClusterId, gnsHostSpecs.size());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Two tasks are equal only when their properties, cluster id and context are all equal;
        // hashCode uses the same three fields.
        if (!(o instanceof GnsConnectionTimerTask)) {
            return false;
        }
        GnsConnectionTimerTask that = (GnsConnectionTimerTask) o;
        return Objects.equals(properties, that.properties) && Objects.equals(altClusterId,
                that.altClusterId) && Objects.equals(context, that.context);
    }

    @Override
    public int hashCode() {
        return Objects.hash(properties, altClusterId, context);
    }

    @Override
    public String toString() {
        return "GnsConnectionTimerTask{" +
                "properties=" + properties +
                ", altClusterId='" + altClusterId + '\'' +
                ", context=" + context +
                '}';
    }
}
