/*
 * Runs one TAC task for a cluster, described by a FanTask, after taking the cluster's lock in the
 * GNS lock manager. run records the affected nodes for the event type, builds a reconnect
 * actuator, sends an ACK to GNS, and then waits up to 120 seconds until GNS is connected again or
 * the TAC is seen as timed out. On reconnection it cleans old connections, reconnects, and unlocks
 * the suspended connections. On a timeout or an expired wait it calls stopTac, which releases the
 * connections and removes the cluster's metadata and GNS registration. On every exit the finally
 * block clears the cluster's tracker state.
 */
package com.huawei.gaussdb.jdbc.jdbc.alt.tac;

import com.huawei.gaussdb.jdbc.jdbc.alt.cluster.ALTContext;
import com.huawei.gaussdb.jdbc.jdbc.alt.connection.GnsConnection;
import com.huawei.gaussdb.jdbc.jdbc.alt.connection.GnsConnectionMonitor;
import com.huawei.gaussdb.jdbc.jdbc.alt.connection.GnsLockManager;
import com.huawei.gaussdb.jdbc.jdbc.alt.enums.FanEventType;
import com.huawei.gaussdb.jdbc.jdbc.alt.enums.MasterStatus;
import com.huawei.gaussdb.jdbc.jdbc.alt.enums.TaskCnType;
import com.huawei.gaussdb.jdbc.jdbc.alt.enums.TaskMasterDnType;
import com.huawei.gaussdb.jdbc.jdbc.alt.exception.ALTException;
import com.huawei.gaussdb.jdbc.jdbc.alt.fan.DBConnectionTracker;
import com.huawei.gaussdb.jdbc.jdbc.alt.fan.FanDBNodeInfo;
import com.huawei.gaussdb.jdbc.jdbc.alt.fan.FanTask;
import com.huawei.gaussdb.jdbc.jdbc.alt.util.LoggerUtil;
import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;
import com.huawei.gaussdb.jdbc.util.HostSpec;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * The task of executing TAC.
 */
public class TacTaskProcessingTask implements Runnable {

    private static Log LOGGER = Logger.getLogger(TacTaskProcessingTask.class.getName());
    /**
     * Total budget for the whole wait loop, 120000 ms. It is measured once, before the loop
     * starts, not for each wait call.
     */
    private static final long GNS_WAIT_TIME = 120_000L;
    private final GnsConnection gnsConnection;
    private final FanTask task;
    private final String altClusterId;
    private final ALTContext context;

    private final DBConnectionTracker dbConnectionTracker;
    private final TacTracker tacTracker;
    private final GnsConnectionMonitor gnsConnectionMonitor;
    private final GnsLockManager gnsLockManager;

    /**
     * Every collaborator is read from the context once, here, so the task keeps using those
     * instances for its whole run.
     */
    public TacTaskProcessingTask(FanTask fanTask, ALTContext context) {
        this.task = fanTask;
        this.altClusterId = fanTask.getAltClusterId();
        this.gnsConnection = fanTask.getGnsConnection();
        this.context = context;
        this.dbConnectionTracker = context.getDBConnectionTracker();
        this.tacTracker = context.getTacTracker();
        this.gnsConnectionMonitor = context.getGnsConnectionMonitor();
        this.gnsLockManager = context.getGnsLockManager();
    }

    @Override
    public void run() {
        try {
            // Lock task
            // The GNS is locked to ensure that the same GNS does not alternate.
            gnsLockManager.lock(altClusterId);

            // Start tac task.
            LoggerUtil.debug(LOGGER, "Construct TacClusterInfo and wait for transaction drain.");
            // Throws ALTException when the cluster is unknown, the node is missing, or the event
            // type is unknown. That skips the ACK and the wait, and only the finally cleanup runs.
            initTacClusterInfo(task.getFanEventType());

            LoggerUtil.debug(LOGGER, "Construct a reconnection list.");
            // The actuator is built before the timeout check, so stopTac can unlock the same
            // connections with it.
            TacReConnectActuator tacReConnectActuator = tacTracker.buildTacReConnectActuator(context, altClusterId);
            // If the drain already timed out during init, GNS gets no ACK and the task stops at
            // once.
            if (tacTracker.tacIsTimeOut(altClusterId)) {
                stopTac(tacReConnectActuator);
                return;
            }

            // Send the ACK packet to GNS
            LoggerUtil.debug(LOGGER, "Send an ACK message.");
            gnsConnection.sendAckPacket();

            /*
             * Wait for a TAC restart signal.
             */
            LoggerUtil.debug(LOGGER, "Waiting for the reconnection flag event");
            // Worked example: starting at 1000 ms, the deadline is 121000. If a wait returns at
            // 50000 ms, the next wait gets 71000 ms, so all the waits together stay within the
            // budget.
            long expireTime = System.currentTimeMillis() + GNS_WAIT_TIME;
            while (true) {
                long currentTime = System.currentTimeMillis();
                // Leaves the loop, and falls through to stopTac, once the deadline has passed or
                // waitOnLock returns false.
                if (currentTime >= expireTime
                    || !gnsLockManager.waitOnLock(altClusterId, expireTime - currentTime)) {
                    break;
                }
                // A true wait result is not enough on its own. The task acts only once GNS is
                // connected or the TAC has timed out; otherwise it waits again with the time left.
                if (gnsConnectionMonitor.isGnsConnected(altClusterId)
                    || tacTracker.tacIsTimeOut(altClusterId)) {
                    // Timeout is checked first, so a timed-out TAC is stopped even if GNS has
                    // reconnected.
                    if (tacTracker.tacIsTimeOut(altClusterId)) {
                        stopTac(tacReConnectActuator);
                        return;
                    }

                    // Old connections are cleaned before reconnecting, and suspended connections
                    // are unlocked only after reConnect returns.
                    tacTracker.cleanOldConnections(altClusterId);

                    // Start reconnect all threads.
                    tacReConnectActuator.reConnect();

                    // release the connections after reconnecting all connections.
                    tacTracker.unlockSuspendConn(altClusterId);
                    return;
                }
            }

            // The wait expired or failed, stop the TAC task.
            stopTac(tacReConnectActuator);
        } catch (IOException e) {
            // An IOException ends the task without calling stopTac, so only the finally cleanup
            // runs.
            LoggerUtil.warn(LOGGER, "Fail to send ackMsg to gns");
        } catch (ALTException e) {
            LoggerUtil.warn(LOGGER, e.getMessage());
        } finally {
            LoggerUtil.debug(LOGGER, "Clean tacClusterInfo");
            // This runs on every exit path, including the early returns after a reconnect or a
            // stopTac.
            tacTracker.cleanup(task.getAltClusterId());
        }
    }

    // Handle the timeout task.
    private void stopTac(TacReConnectActuator tacReConnectActuator) {
        // Connections held by the actuator are unlocked first, then the suspended connections.
        // Only after that are the cluster's metadata removed and its GNS connection unregistered.
        LoggerUtil.warn(LOGGER, "Timeout when deal with planned FanTask,"
            + " all db connections will be removed, gns will be disconnected");
        tacReConnectActuator.unlockPgConn();
        tacTracker.unlockSuspendConn(altClusterId);

        // forcibly removes the metadata of the current cluster.
        dbConnectionTracker.cleanAltClusterInfo(altClusterId);

        // Disable GNS connection.
        gnsConnectionMonitor.unRegister(altClusterId);
    }

    /**
     * Gets the cluster's node map and picks a tracker method by event type to record which nodes
     * are affected. A null map is an error, but an empty map is passed on as is.
     */
    private void initTacClusterInfo(FanEventType fanEventType) throws ALTException {
        Map<HostSpec, FanDBNodeInfo> clusterInfo = dbConnectionTracker.findClusterInfo(
            task.getAltClusterId());
        if (clusterInfo == null) {
            throw new ALTException("clusterInfo is empty, altClusterId is " + task.getAltClusterId());
        }

        FanDBNodeInfo currentNode = null;
        // The node is looked up only when the remote host is present and its string form is
        // non-empty. Otherwise currentNode stays null, which checkCurrentNode rejects in the cases
        // that need a node.
        if (task.getRemoteHost() != null && !task.getRemoteHost().toString().isEmpty()) {
            currentNode = clusterInfo.get(task.getRemoteHost());
        }

        // Obtain the send node information based on the TAC task type.
        switch (fanEventType) {
            // A shutdown of all nodes does not use the current node, so no node check is made.
            case TAC_SHUT_DOWN_ALL:
                tacTracker.tacShutDownAll(task, clusterInfo);
                break;
            case TAC_SHUT_DOWN_NODE:
                checkCurrentNode(currentNode, task);
                // A non-distributed cluster uses the plain node shutdown. A distributed one first
                // has its CN type and master DN type set on the task by dealTaskType.
                if (!dbConnectionTracker.isAltDist(task.getAltClusterId())) {
                    tacTracker.tacShutDownNode(task, clusterInfo, currentNode);
                } else {
                    // In a distributed system, classify the task by the closed CN and master DN first.
                    dealTaskType();

                    tacTracker.tacDistShutDownNode(task, clusterInfo, currentNode);
                }
                break;
            case TAC_SHUT_DOWN_DN:
                // In a distributed cluster whose master DN is still valid, this event records
                // nothing and needs no current node.
                if (dbConnectionTracker.isAltDist(task.getAltClusterId())) {
                    // In a distributed system, only handle the task when the master DN is invalid.
                    if (task.getPriStatus() == MasterStatus.MASTER_DN_INVALID) {
                        tacTracker.tacDistShutDownDnMaster(task, clusterInfo);
                    }
                } else {
                    /*
                     * Otherwise only the current DN is handled.
                     */
                    checkCurrentNode(currentNode, task);
                    tacTracker.tacShutDownDn(task, clusterInfo, currentNode);
                }
                break;
            case TAC_SWITCHER_OVER:
                // In a distributed system, a switchover is handled as a master DN shutdown.
                if (!dbConnectionTracker.isAltDist(task.getAltClusterId())) {
                    // A non-distributed switchover does not use currentNode, so no node check is
                    // made.
                    tacTracker.tacSwitchoverNode(task, clusterInfo);
                } else {
                    tacTracker.tacDistShutDownDnMaster(task, clusterInfo);
                }
                break;
            default:
                // Any other event type is rejected, which ends run before the ACK is sent.
                throw new ALTException("UnKnown TAC fan event type : " + fanEventType);
        }
    }

    private void checkCurrentNode(FanDBNodeInfo currentNode, FanTask task) throws ALTException {
        if (currentNode == null) {
            throw new ALTException("Can't find " + task.getRemoteHost() + " in clusterInfo");
        }
    }

    /**
     * Set the CN type and master DN type of the task.
     */
    private void dealTaskType() {
        // Example: remote hosts ["h1"] with a valid master give CN_CLOSED and
        // DN_MASTER_NOT_CLOSED. A null or empty list gives CN_NOT_CLOSED.
        List<String> remoteHosts = task.getRemoteHosts();
        if (remoteHosts != null && !remoteHosts.isEmpty()) {
            task.setCnType(TaskCnType.CN_CLOSED);
        } else {
            task.setCnType(TaskCnType.CN_NOT_CLOSED);
        }
        if (task.getPriStatus() == MasterStatus.MASTER_DN_INVALID) {
            task.setTaskMasterDnType(TaskMasterDnType.DN_MASTER_CLOSED);
        } else {
            task.setTaskMasterDnType(TaskMasterDnType.DN_MASTER_NOT_CLOSED);
        }
    }

    @Override
    public String toString() {
        return "TacTaskProcessingTask{" + "altClusterId=" + task.getAltClusterId()
            + ", FanEventType=" + task.getFanEventType() + '}';
    }
}
