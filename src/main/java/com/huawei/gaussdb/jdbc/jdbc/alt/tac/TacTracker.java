/*
 * Tracks, per cluster id, which database nodes are under TAC maintenance and coordinates the
 * client connections on them. Each shutdown or switchover handler picks a set of nodes and stores
 * a TacClusterInfo entry in one shared singleton map. It then marks the nodes, attaches a
 * ConnTracStateObserver to each connection's query executor, and blocks, polling once a second
 * until every connection holds its lock, the entry times out or fails, or the entry is removed.
 * buildTacReConnectActuator then queries every connection on those nodes in one batch to gather
 * reconnect data. cleanup clears the node flags and removes the entry, which ends any loop still
 * waiting on it. suspendOnInitConn parks objects per host under the same entry, and
 * unlockSuspendConn later notifies them.
 */
package com.huawei.gaussdb.jdbc.jdbc.alt.tac;

import com.huawei.gaussdb.jdbc.PGConnection;
import com.huawei.gaussdb.jdbc.core.QueryExecutor;
import com.huawei.gaussdb.jdbc.jdbc.alt.batch.TacBatchExecution;
import com.huawei.gaussdb.jdbc.jdbc.alt.cluster.ALTContext;
import com.huawei.gaussdb.jdbc.jdbc.alt.enums.FanDBNodeStatus;
import com.huawei.gaussdb.jdbc.jdbc.alt.enums.TaskCnType;
import com.huawei.gaussdb.jdbc.jdbc.alt.enums.TaskMasterDnType;
import com.huawei.gaussdb.jdbc.jdbc.alt.exception.ALTException;
import com.huawei.gaussdb.jdbc.jdbc.alt.fan.FanDBNodeInfo;
import com.huawei.gaussdb.jdbc.jdbc.alt.fan.FanTask;
import com.huawei.gaussdb.jdbc.jdbc.alt.util.LoggerUtil;
import com.huawei.gaussdb.jdbc.jdbc.alt.util.TacReConnectUtil;
import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;
import com.huawei.gaussdb.jdbc.util.HostSpec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * TacTracker
 */
public class TacTracker {
    private static final Log LOGGER = Logger.getLogger(TacTracker.class.getName());

    /**
     * Six seconds expressed in milliseconds (6000). It is the single bound given to the batch
     * query that gathers reconnect data for all connections at once.
     */
    private static final long QUERY_INFO_TIMEOUT = TimeUnit.SECONDS.toMillis(6);

    /**
     * Keyed by alt cluster id. Having a key present is what isInTacProcess reports. A
     * ConcurrentHashMap lets handler threads, connection threads and suspended callers read and
     * replace entries concurrently.
     */
    private final Map<String, TacClusterInfo> tacClusterInfoMap = new ConcurrentHashMap<>();

    /**
     * A private constructor, so the only instance is the one getInstance returns.
     */
    private TacTracker() {
    }

    private static final class InstanceHolder {
        /**
         * Holder idiom: INSTANCE is built on the first getInstance call, and JVM class
         * initialisation makes that creation happen once.
         */
        static final TacTracker INSTANCE = new TacTracker();
    }

    /**
     * getInstance.
     *
     * @return TacTracker
     */
    public static TacTracker getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * tacShutDownAll.
     *
     * @param task task.
     * @param cluster cluster.
     */
    public void tacShutDownAll(final FanTask task, final Map<HostSpec, FanDBNodeInfo> cluster) {
        TacClusterInfo tacClusterInfo = new TacClusterInfo();
        List<FanDBNodeInfo> clusterAllNodes = getAllNodeInCluster(cluster);
        tacClusterInfo.setMaintenanceNodes(clusterAllNodes);
        // Replaces any earlier entry for this cluster, including one created by suspendOnInitConn,
        // carrying over its suspended connections so unlockSuspendConn still reaches them.
        putClusterInfo(task.getAltClusterId(), tacClusterInfo);
        // Blocks the calling thread in a one-second polling loop until all connections are locked,
        // the entry times out or fails, or the thread is interrupted.
        setMaintenanceStatus(tacClusterInfo.getMaintenanceNodes(), task);
    }

    /**
     * tacShutDownDn.
     *
     * @param task task.
     * @param cluster cluster.
     * @param currentNode currentNode.
     */
    public void tacShutDownDn(
            final FanTask task, final Map<HostSpec, FanDBNodeInfo> cluster, FanDBNodeInfo currentNode) {
        TacClusterInfo tacClusterInfo = new TacClusterInfo();
        // Only an active secondary node is isolated on its own. Any other status puts every node
        // of the cluster under maintenance.
        if (currentNode.getDBNodeStatus() == FanDBNodeStatus.ACTIVE_SECONDARY) {
            tacClusterInfo.setMaintenanceNodes(currentNode);
        } else {
            tacClusterInfo.setMaintenanceNodes(getAllNodeInCluster(cluster));
        }
        putClusterInfo(task.getAltClusterId(), tacClusterInfo);
        setMaintenanceStatus(tacClusterInfo.getMaintenanceNodes(), task);
    }

    /**
     * tacShutDownNode.
     *
     * @param task task.
     * @param cluster cluster.
     * @param currentNode currentNode.
     */
    public void tacShutDownNode(
            final FanTask task, final Map<HostSpec, FanDBNodeInfo> cluster, FanDBNodeInfo currentNode) {
        // Uses exactly the same node-selection rules as tacShutDownDn.
        tacShutDownDn(task, cluster, currentNode);
    }

    /**
     * tacDistShutDownNode.
     *
     * @param task task.
     * @param cluster cluster.
     * @param currentNode currentNode.
     */
    public void tacDistShutDownNode(
            final FanTask task, final Map<HostSpec, FanDBNodeInfo> cluster, FanDBNodeInfo currentNode) {
        // The pair of CN and DN-master states sets the scope. Both open does nothing, so no entry
        // is stored or replaced. DN master closed alone, or both closed, takes the whole cluster.
        // CN closed alone takes only currentNode.
        if (task.getCnType() == TaskCnType.CN_NOT_CLOSED
                && task.getTaskMasterDnType() == TaskMasterDnType.DN_MASTER_NOT_CLOSED) {
            // nothing
        }
        else if (task.getCnType() == TaskCnType.CN_NOT_CLOSED
                && task.getTaskMasterDnType() == TaskMasterDnType.DN_MASTER_CLOSED) {
            tacDistShutDownDnMaster(task, cluster);
        }
        else if (task.getCnType() == TaskCnType.CN_CLOSED
                && task.getTaskMasterDnType() == TaskMasterDnType.DN_MASTER_CLOSED) {
            LoggerUtil.debug(
                    LOGGER, "The distributed node is down, the CN is down, and the primary DN " + "is down.");
            TacClusterInfo tacClusterInfo = new TacClusterInfo();
            List<FanDBNodeInfo> clusterAllNodes = getAllNodeInCluster(cluster);
            tacClusterInfo.setMaintenanceNodes(clusterAllNodes);
            putClusterInfo(task.getAltClusterId(), tacClusterInfo);
            // Passes the same list stored in the entry, so the nodes that get flagged are exactly
            // the ones cleanup later clears.
            setMaintenanceStatus(clusterAllNodes, task);
        }
        else if (task.getCnType() == TaskCnType.CN_CLOSED
                && task.getTaskMasterDnType() == TaskMasterDnType.DN_MASTER_NOT_CLOSED) {
            LoggerUtil.debug(
                    LOGGER,
                    "The distributed node is down, the CN is down, and the primary DN is " + "not down.");
            TacClusterInfo tacClusterInfo = new TacClusterInfo();
            // Only the node that reported the event is flagged; the rest of the cluster keeps
            // serving normally.
            tacClusterInfo.setMaintenanceNodes(currentNode);
            putClusterInfo(task.getAltClusterId(), tacClusterInfo);
            setMaintenanceStatus(tacClusterInfo.getMaintenanceNodes(), task);
        }
    }

    /**
     * tacDistShutDownDnMaster.
     *
     * @param task task.
     * @param cluster cluster.
     */
    public void tacDistShutDownDnMaster(final FanTask task, final Map<HostSpec, FanDBNodeInfo> cluster) {
        // Same whole-cluster scope as tacShutDownAll, reached when the CN stays up but the DN
        // master closes.
        TacClusterInfo tacClusterInfo = new TacClusterInfo();
        List<FanDBNodeInfo> clusterAllNodes = getAllNodeInCluster(cluster);
        tacClusterInfo.setMaintenanceNodes(clusterAllNodes);
        putClusterInfo(task.getAltClusterId(), tacClusterInfo);
        setMaintenanceStatus(clusterAllNodes, task);
    }

    /**
     * tacSwitchoverNode.
     *
     * @param task task.
     * @param cluster cluster.
     */
    public void tacSwitchoverNode(final FanTask task, final Map<HostSpec, FanDBNodeInfo> cluster) {
        // A switchover always puts every node of the cluster under maintenance.
        TacClusterInfo tacClusterInfo = new TacClusterInfo();
        List<FanDBNodeInfo> clusterAllNodes = getAllNodeInCluster(cluster);
        tacClusterInfo.setMaintenanceNodes(clusterAllNodes);
        putClusterInfo(task.getAltClusterId(), tacClusterInfo);
        setMaintenanceStatus(clusterAllNodes, task);
    }

    /**
     * With no existing entry, the new one is stored as is. Otherwise it replaces the old entry but
     * takes over the old suspend map. Timeout and failure flags from the old entry are therefore
     * not carried into the new one.
     */
    private void putClusterInfo(String altClusterId, TacClusterInfo tacClusterInfo) {
        // Keeps the suspended connections of a replaced entry so they can still be woken.
        tacClusterInfoMap.merge(altClusterId, tacClusterInfo, (oldInfo, newInfo) -> {
            newInfo.setSuspendThreads(oldInfo.getSuspendThreads());
            return newInfo;
        });
    }

    private List<FanDBNodeInfo> getAllNodeInCluster(final Map<HostSpec, FanDBNodeInfo> cluster) {
        // Snapshots the node values at call time, so nodes added to the cluster map afterwards are
        // not under maintenance.
        return new ArrayList<>(cluster.values());
    }

    private void setMaintenanceStatus(List<FanDBNodeInfo> targetDBNodes, final FanTask task) {
        LoggerUtil.debug(LOGGER, "Begin setMaintenanceStatus");
        // Observers go only on connections present right now. A connection added to a node during
        // the wait gets none, yet is still checked by isAllConnectionHasLock.
        registerTransactionStateObserver(targetDBNodes);
        for (FanDBNodeInfo fanDBNodeInfo : targetDBNodes) {
            // The flag stays set after the loop ends; only cleanup turns it off.
            fanDBNodeInfo.setIsInTacStatus(true);
        }
        while (true) {
            // If cleanup removes the entry mid-wait, tacIsTimeOut returns true here and the loop
            // ends.
            if (tacIsTimeOut(task.getAltClusterId())) {
                break;
            }
            if (isTacFailed(task.getAltClusterId())) {
                break;
            }
            if (isAllConnectionHasLock(targetDBNodes)) {
                break;
            }
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException interruptedException) {
                break;
            }
        }
        // Reached after every break, including the interrupt case, so observers are removed on
        // each normal exit from the wait.
        unRegisterTransactionStateObserver(targetDBNodes);
        LoggerUtil.debug(LOGGER, "End setMaintenanceStatus");
    }

    private static void registerTransactionStateObserver(final Iterable<FanDBNodeInfo> targetDBNodes) {
        for (FanDBNodeInfo targetDBNode : targetDBNodes) {
            List<PGConnection> connections = targetDBNode.getConnections();
            if (connections == null || connections.isEmpty()) {
                continue;
            }
            for (PGConnection connection : connections) {
                QueryExecutor queryExecutor = connection.tacGetQueryExecutor();
                // Each connection gets its own observer wrapping that connection.
                queryExecutor.setObserver(new ConnTracStateObserver(connection));
            }
        }
    }

    private static void unRegisterTransactionStateObserver(final Iterable<FanDBNodeInfo> targetDBNodes) {
        for (FanDBNodeInfo targetDBNode : targetDBNodes) {
            List<PGConnection> connections = targetDBNode.getConnections();
            if (connections == null || connections.isEmpty()) {
                continue;
            }
            for (PGConnection connection : connections) {
                QueryExecutor queryExecutor = connection.tacGetQueryExecutor();
                queryExecutor.setObserver(null);
            }
        }
    }

    /**
     * Nodes with a null or empty connection list are skipped. If no node has any connection, this
     * returns true and the wait ends on the first pass.
     */
    private static boolean isAllConnectionHasLock(final Iterable<FanDBNodeInfo> targetDBNodes) {
        for (FanDBNodeInfo fanDBNodeInfo : targetDBNodes) {
            List<PGConnection> connections = fanDBNodeInfo.getConnections();
            if (connections == null || connections.isEmpty()) {
                continue;
            }
            for (PGConnection connection : connections) {
                if (!connection.hasLock()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * cleanup.
     *
     * @param alterClusterId alterClusterId.
     */
    public void cleanup(String alterClusterId) {
        // Finishes maintenance: it clears node flags and then drops the entry. Dropping it ends
        // setMaintenanceStatus and suspendOnTransactionException waits, because lookups for the id
        // now return null.
        TacClusterInfo tacClusterInfo = tacClusterInfoMap.get(alterClusterId);
        if (tacClusterInfo == null) {
            return;
        }
        List<FanDBNodeInfo> targetDBNodes = tacClusterInfo.getMaintenanceNodes();
        for (FanDBNodeInfo targetDBNode : targetDBNodes) {
            targetDBNode.setIsInTacStatus(false);
        }
        tacClusterInfoMap.remove(alterClusterId);
    }

    /**
     * startStopTac.
     *
     * @param altClusterId altClusterId.
     */
    public void startStopTac(String altClusterId) {
        // Sets the timeout flag, which the polling loop reads each second, so a waiting handler
        // stops within about a second. The entry itself stays in the map.
        TacClusterInfo tacClusterInfo = tacClusterInfoMap.get(altClusterId);
        if (tacClusterInfo == null) {
            LoggerUtil.warn(LOGGER, "No such tacClusterInfo : " + altClusterId);
            return;
        }
        tacClusterInfo.setIsTimeOut(true);
    }

    /**
     * tacIsTimeOut.
     *
     * @param altClusterId altClusterId.
     * @return boolean
     */
    public boolean tacIsTimeOut(String altClusterId) {
        TacClusterInfo tacClusterInfo = tacClusterInfoMap.get(altClusterId);
        if (tacClusterInfo == null) {
            // A missing entry counts as timed out, so any poller for a cleaned-up cluster stops.
            return true;
        }
        return tacClusterInfo.getIsTimeOut();
    }

    /**
     * isTacFailed.
     *
     * @param altClusterId altClusterId.
     * @return boolean
     */
    public boolean isTacFailed(String altClusterId) {
        TacClusterInfo tacClusterInfo = tacClusterInfoMap.get(altClusterId);
        if (tacClusterInfo == null) {
            // A missing entry also counts as failed, for the same reason.
            return true;
        }
        return tacClusterInfo.isTacFailed();
    }

    /**
     * buildTacReConnectActuator.
     *
     * @param context context.
     * @param altClusterId altClusterId.
     * @return TacReConnectActuator
     * @throws ALTException ALTException
     */
    public TacReConnectActuator buildTacReConnectActuator(ALTContext context, String altClusterId)
            throws ALTException {
        TacClusterInfo tacClusterInfo = tacClusterInfoMap.get(altClusterId);
        if (tacClusterInfo == null) {
            // With no maintenance entry, the actuator is built with an empty reconnect list rather
            // than failing.
            return new TacReConnectActuator(context, altClusterId, new ArrayList<>());
        }
        List<FanDBNodeInfo> needReConnectNodes = tacClusterInfo.getMaintenanceNodes();
        List<PGConnection> pgConnections = new ArrayList<>();
        for (FanDBNodeInfo fanDBNodeInfo : needReConnectNodes) {
            List<PGConnection> targetCons = fanDBNodeInfo.getConnections();
            // Unlike the observer loops, a null connection list is not skipped here, so each
            // maintenance node must hold a list.
            pgConnections.addAll(targetCons);
        }
        TacBatchExecution<PGConnection, TacReConnectInfo> tacBatchExecution =
                new TacBatchExecution<>(pgConnections, context.buildQueryGucFunction(altClusterId));
        List<TacReConnectInfo> tacReConnectInfoList;
        try {
            tacReConnectInfoList = tacBatchExecution.execute(QUERY_INFO_TIMEOUT);
        } catch (ALTException e) {
            // On a batch failure, every gathered connection is reset and unlocked before
            // rethrowing. The new exception carries the connection count and the cause of the
            // caught exception.
            TacReConnectUtil.resetAndUnlockCons(pgConnections);
            throw new ALTException(
                    "timeout when build tacReconnectActuator, all connections convert to Normal Connection, "
                            + "the size of connection is "
                            + pgConnections.size(),
                    e.getCause());
        }
        LoggerUtil.debug(
                LOGGER,
                "Build tacReConnectActuator, the size of tacReConnectInfoList is "
                        + tacReConnectInfoList.size());
        return new TacReConnectActuator(context, altClusterId, tacReConnectInfoList);
    }

    /**
     * suspendOnInitConn.
     *
     * @param hostSpec hostSpec.
     * @param suspendConn suspendConn.
     * @param altClusterId altClusterId.
     * @return boolean
     */
    public boolean suspendOnInitConn(HostSpec hostSpec, Object suspendConn, String altClusterId) {
        // An empty id means the caller is not suspended and gets false. A null id throws
        // NullPointerException here.
        if (altClusterId.isEmpty()) {
            return false;
        }
        // try set suspend init connection.
        // When no maintenance entry exists yet, a new one is created and stored, so after this
        // call isInTacProcess reports true for the cluster even though no nodes are set for
        // maintenance.
        tacClusterInfoMap.compute(altClusterId, (key, current) -> {
            TacClusterInfo tacClusterInfo = current;
            if (tacClusterInfo == null) {
                tacClusterInfo = new TacClusterInfo();
            }
            ConcurrentHashMap<HostSpec, List<Object>> concurrentHashMap = tacClusterInfo.getSuspendThreads();
            List<Object> suspendThreads = concurrentHashMap.computeIfAbsent(
                    hostSpec, host -> Collections.synchronizedList(new LinkedList<>()));
            suspendThreads.add(suspendConn);
            return tacClusterInfo;
        });
        // Any non-empty id returns true, whether or not the cluster was already under maintenance.
        return true;
    }

    /**
     * unlockSuspendConn.
     *
     * @param altClusterId altClusterId.
     */
    public void unlockSuspendConn(String altClusterId) {
        // With no entry there is nothing parked, so the call returns silently.
        TacClusterInfo clusterInfo = tacClusterInfoMap.get(altClusterId);
        if (clusterInfo == null) {
            return;
        }
        ConcurrentHashMap<HostSpec, List<Object>> cluster = clusterInfo.getSuspendThreads();
        for (Map.Entry<HostSpec, List<Object>> entry : cluster.entrySet()) {
            List<Object> suspendThreads = entry.getValue();
            if (suspendThreads == null || suspendThreads.isEmpty()) {
                continue;
            }
            // Takes and clears the list under its own lock, so each woken object is notified once
            // and later suspensions start from an empty list.
            List<Object> wakeThreads;
            synchronized (suspendThreads) {
                wakeThreads = new ArrayList<>(suspendThreads);
                suspendThreads.clear();
            }
            for (Object suspendThread : wakeThreads) {
                // notifyAll needs the object's monitor, hence the synchronized block. The loop
                // body runs exactly once, because the flag is cleared before notifying. Duplicate
                // entries are notified once per copy.
                synchronized (suspendThread) {
                    boolean isUseLess = true;
                    while (isUseLess) {
                        isUseLess = false;
                        suspendThread.notifyAll();
                    }
                }
            }
        }
        // Logged even when no host had parked objects.
        LoggerUtil.debug(LOGGER, "Tac:unlock Suspend Init Connection success");
    }

    /**
     * suspendOnTransactionException.
     *
     * @param altClusterId altClusterId.
     */
    public void suspendOnTransactionException(String altClusterId) {
        // With no entry the caller returns at once. Otherwise the failed flag stops
        // setMaintenanceStatus, and this thread then waits until cleanup removes the entry or it
        // is interrupted.
        TacClusterInfo tacClusterInfo = tacClusterInfoMap.get(altClusterId);
        if (tacClusterInfo == null) {
            return;
        }
        tacClusterInfo.setTacFailed(true);
        while (true) {
            if (tacClusterInfoMap.get(altClusterId) == null) {
                break;
            }
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /**
     * cleanOldConnections.
     *
     * @param altClusterId altClusterId.
     */
    public void cleanOldConnections(String altClusterId) {
        // Gives every maintenance node a new empty synchronized list. Connections already copied
        // by buildTacReConnectActuator into its own list are unaffected.
        TacClusterInfo tacClusterInfo = tacClusterInfoMap.get(altClusterId);
        if (tacClusterInfo == null) {
            return;
        }
        List<FanDBNodeInfo> reConnectNodes = tacClusterInfo.getMaintenanceNodes();
        if (reConnectNodes == null || reConnectNodes.isEmpty()) {
            return;
        }
        for (FanDBNodeInfo fanDBNodeInfo : reConnectNodes) {
            // The old connection list objects are no longer reachable through the node after this.
            fanDBNodeInfo.setConnections(Collections.synchronizedList(new LinkedList<>()));
        }
    }

    /**
     * isInTacProcess.
     *
     * @param altClusterId altClusterId.
     * @return if it's in TAC.
     */
    public boolean isInTacProcess(String altClusterId) {
        TacClusterInfo tacClusterInfo = tacClusterInfoMap.get(altClusterId);
        // True while any entry exists, including one created only by suspendOnInitConn with no
        // maintenance nodes.
        return tacClusterInfo != null;
    }

    @Override
    public String toString() {
        // Delegates to the map's own toString for the entries.
        return "TacTracker{" + ", tacClusterInfoMap=" + tacClusterInfoMap + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TacTracker)) {
            return false;
        }
        TacTracker that = (TacTracker) o;
        // Equality rests only on map contents; with a single instance this compares the object
        // with itself.
        return Objects.equals(tacClusterInfoMap, that.tacClusterInfoMap);
    }

    @Override
    public int hashCode() {
        // Hashes the same map used by equals, keeping the two consistent.
        return Objects.hash(tacClusterInfoMap);
    }
}
