package com.huawei.gaussdb.jdbc.jdbc.alt.fan;

import com.huawei.gaussdb.jdbc.PGConnection;
import com.huawei.gaussdb.jdbc.PGProperty;
import com.huawei.gaussdb.jdbc.core.QueryExecutor;
import com.huawei.gaussdb.jdbc.hostchooser.HostRequirement;
import com.huawei.gaussdb.jdbc.jdbc.alt.connection.GnsNodeLockManager;
import com.huawei.gaussdb.jdbc.jdbc.alt.enums.ClusterType;
import com.huawei.gaussdb.jdbc.jdbc.alt.enums.FanDBNodeStatus;
import com.huawei.gaussdb.jdbc.jdbc.alt.util.LoggerUtil;
import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;
import com.huawei.gaussdb.jdbc.util.HostSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ALT manager.
 *
 */
public class DBConnectionTracker {
    private static final Log LOGGER = Logger.getLogger(DBConnectionTracker.class.getName());

    // Lock guarding the release of connections
    private final Object releaseLock = new Object();

    // key: altClusterId
    private final Map<String, AltClusterInfo> clusterManager = new ConcurrentHashMap<>();

    // Mapping between external IP and internal IP
    private final Map<HostSpec, HostSpec> hostMap = new ConcurrentHashMap<>();

    // Optimal Master sort score
    private static final int FIRST = 2;
    /**
     * Secondary sort score
     */
    private static final int SECOND = 1;

    /**
     * DBConnectionTracker is a singleton mode
     */
    private DBConnectionTracker() {
    }

    /**
     * The instance is created on the first getInstance() call. JVM class initialisation makes the
     * creation happen exactly once across threads.
     */
    private static final class InstanceHolder {
        static final DBConnectionTracker INSTANCE = new DBConnectionTracker();
    }

    /**
     * Get the connection manager instance
     *
     * @return DBConnectionTracker
     */
    public static DBConnectionTracker getInstance() {
        return DBConnectionTracker.InstanceHolder.INSTANCE;
    }

    /**
     * Determine whether fan is enabled via properties
     *
     * @param props The property information of the link
     * @return TrueorFalse
     */
    public static boolean enableFan(Properties props) {
        return PGProperty.ENABLE_ALT.getBoolean(props);
    }

    /**
     * Determine whether ALT is enabled by attribute
     *
     * @param props The property information of the link
     * @return boolean
     */
    public static boolean enableALT(Properties props) {
        // Level C enables ALT with FCF, P enables ALT with TAC, and U enables ALT with TAC plus
        // UALT when ENABLE_ALT is also set. Any other level enables none of them.
        String altLevel = PGProperty.ALT_LEVEL.get(props).toUpperCase(Locale.getDefault());
        return "C".equals(altLevel) || "P".equals(altLevel) || "U".equals(altLevel);
    }

    /**
     * Determine if TAC properties are enabled
     *
     * @param props The property information of the link
     * @return boolean
     */
    public static boolean enableTAC(Properties props) {
        String altLevel = PGProperty.ALT_LEVEL.get(props).toUpperCase(Locale.getDefault());
        return "P".equals(altLevel) || "U".equals(altLevel);
    }

    /**
     * Determine whether FCF attribute is enabled
     *
     * @param props The property information of the link
     * @return boolean
     */
    public static boolean enableFCF(Properties props) {
        String altLevel = PGProperty.ALT_LEVEL.get(props).toUpperCase(Locale.getDefault());
        return "C".equals(altLevel);
    }

    /**
     * Determine whether UALT attribute is enabled
     *
     * @param props The property information of the link
     * @return boolean
     */
    public static boolean enableUALT(Properties props) {
        String altLevel = PGProperty.ALT_LEVEL.get(props).toUpperCase(Locale.getDefault());
        // UALT needs both ENABLE_ALT and level U, whereas the other checks read only ALT_LEVEL.
        return enableFan(props) && "U".equals(altLevel);
    }

    /**
     * Init the ALT management module according to the GNS broadcast message.
     *
     * @param initDBConnMsg DBaltTask
     */
    public void initDbConnManager(InitDBConnMsg initDBConnMsg) {
        if (initDBConnMsg == null) {
            return;
        }

        // Reuses the existing cluster entry, so node records and their connection lists survive a
        // repeated init message for the same altClusterId.
        AltClusterInfo altClusterInfo = clusterManager.get(initDBConnMsg.getAltClusterId());
        if (altClusterInfo == null) {
            altClusterInfo = new AltClusterInfo();
        }

        ConcurrentHashMap<HostSpec, FanDBNodeInfo> cluster = altClusterInfo.getClusterInfo();
        initClusterDBNodeInfo(initDBConnMsg, cluster);

        altClusterInfo.setClusterType(initDBConnMsg.getDist());
        altClusterInfo.setClusterRole(initDBConnMsg.getClusterRole());
        // Stored only after the node records are filled in.
        clusterManager.put(initDBConnMsg.getAltClusterId(), altClusterInfo);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Fan Manager init success,initMsg is " + initDBConnMsg + ".");
        }
    }

    private void initClusterDBNodeInfo(InitDBConnMsg initDBConnMsg, ConcurrentHashMap<HostSpec, FanDBNodeInfo> cluster) {
        List<HostSpec> hostSpecs = initDBConnMsg.getHostSpecs();
        List<Integer> hostStatuses = initDBConnMsg.getHostStatuses();

        // A null list or a length mismatch rejects every node in the message. The caller still
        // stores the cluster type, the role and the cluster entry.
        if (hostSpecs == null || hostStatuses == null || hostSpecs.size() != hostStatuses.size()) {
            LoggerUtil.warn(LOGGER, "Fan init Message content is incorrect.");
            return;
        }

        for (int i = 0; i < hostSpecs.size(); i++) {
            HostSpec hostSpec = hostSpecs.get(i);
            FanDBNodeStatus latestStatus = FanDBNodeStatus.of(hostStatuses.get(i));

            FanDBNodeInfo fanDBNodeInfo;
            // Keeps two concurrent init messages from both creating a record for the same host. A
            // new record has no connections yet, so it gets its status directly with no cleanup.
            // Existing records are updated outside this monitor.
            synchronized (clusterManager) {
                fanDBNodeInfo = cluster.get(hostSpec);
                if (fanDBNodeInfo == null) {
                    fanDBNodeInfo = new FanDBNodeInfo();
                    fanDBNodeInfo.setDBNodeStatus(latestStatus);

                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info(String.format("Init node status by gns init msg, host:[%s], status:[%s].",
                                hostSpec, fanDBNodeInfo.getDBNodeStatus()));
                    }

                    cluster.put(hostSpec, fanDBNodeInfo);
                    continue;
                }
            }
            // update node status
            updateNodeStatus(fanDBNodeInfo, latestStatus, hostSpec);
        }
    }

    /**
     * Holds the per-host write lock while the status changes and the connections close. It is
     * released in finally, so a failing close() still frees the host.
     */
    private void updateNodeStatus(FanDBNodeInfo fanDBNodeInfo, FanDBNodeStatus latestStatus, HostSpec hostSpec) {
        FanDBNodeStatus originalStatus = fanDBNodeInfo.getDBNodeStatus();
        try {
            GnsNodeLockManager.getInstance().lockOnWrite(hostSpec);
            fanDBNodeInfo.setDBNodeStatus(latestStatus);
            LoggerUtil.warn(LOGGER,
                    String.format("Update node status by gns init msg, host:[%s], original status:[%s], latest status:[%s].",
                            hostSpec, originalStatus, latestStatus));
            // close connections
            List<PGConnection> fcfConnections = fanDBNodeInfo.getFcfConnections();
            // Cleanup happens only when the node newly becomes DOWN. A repeated init message that
            // reports DOWN again, or any other status, leaves the connections open.
            boolean needToCleanConnections = needToCleanConnections(fcfConnections, latestStatus, originalStatus);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("The flag of clean connection is [%s], host: [%s], " +
                        "number of connections : [%s].", needToCleanConnections, hostSpec, fcfConnections.size()));
            }
            if (!needToCleanConnections) {
                return;
            }

            LoggerUtil.warn(LOGGER, String.format("Clean connections of the down dn node, host:[%s], original status:[%s].",
                    hostSpec, fanDBNodeInfo.getDBNodeStatus()));
            // Each pass closes a snapshot and then removes only that snapshot. A connection added
            // to the list during the pass stays behind and is closed on the next pass, so the loop
            // ends only when no connection is left.
            while (!fcfConnections.isEmpty()) {
                List<PGConnection> tempConnections = new ArrayList<>(fcfConnections);
                for (PGConnection connection : tempConnections) {
                    connection.tacGetQueryExecutor().close();
                }
                // in order to avoid the incompleteness of conn when new threads are added during the clear process,
                // conn resources are cleaned up through conn union removal
                fcfConnections.removeAll(tempConnections);
            }

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Connections of the down dn node cleaned successfully, host:[%s], original status:[%s].",
                        hostSpec, fanDBNodeInfo.getDBNodeStatus()));
            }
        } finally {
            GnsNodeLockManager.getInstance().unlockOnWrite(hostSpec);
        }
    }


    /**
     * Add connection records based on the link information
     *
     * @param connection The current connection object
     * @param props      attribute
     * @return boolean Whether the addition was successful
     */
    public boolean addConnectionItem(PGConnection connection, Properties props) {
        String altClusterId = props.getProperty("altClusterId");
        if (altClusterId == null || altClusterId.isEmpty()) {
            return false;
        }
        HostSpec lanHost = connection.tacGetQueryExecutor().getLanHostSpec();
        // A host of "*" means no internal address is known. Nodes are keyed by internal address,
        // so such a connection cannot be tracked.
        if ("*".equals(lanHost.getHost())) {
            LoggerUtil.warn(LOGGER, "Fan manager:The internal IP address is not configured."
                    + "HostSpec is:" + lanHost);
            return false;
        }

        AltClusterInfo altClusterInfo = clusterManager.get(altClusterId);
        if (altClusterInfo == null) {
            LoggerUtil.warn(LOGGER, "Fan manager gns not managed by the connection manager,"
                    + "altClusterId is " + altClusterId + ".");
            return false;
        }

        ConcurrentHashMap<HostSpec, FanDBNodeInfo> cluster = altClusterInfo.getClusterInfo();
        FanDBNodeInfo dbNodeInfo = cluster.get(lanHost);
        if (dbNodeInfo == null) {
            LoggerUtil.warn(LOGGER, "Fan addConnectionItem: hostSpec not managed by the connection manager,"
                    + "hostSpec is " + lanHost + ".");
            return false;
        }

        // TAC is checked first. Levels P and U go to the TAC list, level C goes to the FCF list,
        // and any other level is not tracked.
        if (enableTAC(props)) {
            List<PGConnection> connections = dbNodeInfo.getConnections();
            connections.add(connection);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Fan addConnectionItem: connection is added into the TAC connection manager, " +
                                "hostSpec is [%s], executor is [%s].",
                        lanHost, System.identityHashCode(connection.tacGetQueryExecutor())));
            }
        } else if (enableALT(props)) {
            List<PGConnection> connections = dbNodeInfo.getFcfConnections();
            connections.add(connection);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Fan addConnectionItem: connection is added into the ALT connection manager, " +
                                "hostSpec is [%s], executor is [%s].",
                        lanHost, System.identityHashCode(connection.tacGetQueryExecutor())));
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Processing downtime Events
     *
     * @param fanMsg DBaltTask
     */
    public void nodeDown(FanTask fanMsg) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Fan manager: FAN event node down," + "host is:" + fanMsg.getRemoteHost() + ".");
        }

        AltClusterInfo altClusterInfo = clusterManager.get(fanMsg.getAltClusterId());
        if (altClusterInfo == null) {
            LoggerUtil.warn(LOGGER, "Fan manager gns not managed by the connection manager,"
                    + "altClusterId is " + fanMsg.getAltClusterId() + ".");
            return;
        }

        ConcurrentHashMap<HostSpec, FanDBNodeInfo> cluster = altClusterInfo.getClusterInfo();
        HostSpec hostSpec = fanMsg.getRemoteHost();
        FanDBNodeInfo fanDBNodeInfo = cluster.get(hostSpec);
        if (fanDBNodeInfo == null) {
            LoggerUtil.warn(LOGGER, "Fan releaseConnection:hostSpec not managed by the connection manager,"
                    + "hostSpec is " + hostSpec + ".");
            return;
        }

        // The status is set to DOWN before the connections close. Host selection that runs
        // meanwhile therefore already sees the node as down.
        fanDBNodeInfo.setDBNodeStatus(FanDBNodeStatus.DOWN);
        List<PGConnection> fcfConnections = fanDBNodeInfo.getFcfConnections();
        if (fcfConnections == null || fcfConnections.isEmpty()) {
            return;
        }
        // Only the FCF list is closed here; TAC connections of the node stay open. Each connection
        // gets its callback before its executor closes, and the snapshot loop also catches
        // connections added during the pass.
        while (!fcfConnections.isEmpty()) {
            List<PGConnection> tempConnections = new ArrayList<>(fcfConnections);
            for (PGConnection connection : tempConnections) {
                connection.triggerFanCallback(fanMsg.getFanEventType());
                connection.tacGetQueryExecutor().close();
            }
            // in order to avoid the incompleteness of conn when new threads are added during the clear process,
            // conn resources are cleaned up through conn union removal
            fcfConnections.removeAll(tempConnections);
        }
    }

    /**
     * Release connection
     *
     * @param queryExecutor The current connection object
     * @param props         attribute
     */
    public void releaseFanDbConnection(QueryExecutor queryExecutor, Properties props) {
        HostSpec hostSpec = queryExecutor.getLanHostSpec();
        List<PGConnection> connections = getConnectionsByHost(hostSpec, props);
        if (connections == null) {
            return;
        }

        // Serialises removals, so two releases cannot shift indexes under each other. Only the
        // first entry whose executor matches is removed.
        synchronized (releaseLock) {
            int identityQueryExecute = System.identityHashCode(queryExecutor);
            for (int i = 0; i < connections.size(); i++) {
                // Matches by the executor's identity hash rather than by equals().
                if (System.identityHashCode(connections.get(i).tacGetQueryExecutor()) == identityQueryExecute) {
                    connections.remove(i);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Fan Manager, when connection close(),release Fan connection,"
                                + "executors is " + identityQueryExecute + ".");
                    }
                    return;
                }
            }
        }
    }

    /**
     * Handling online Events
     *
     * @param fanMsg DBaltTask
     */
    public void nodeUp(FanTask fanMsg) {
        AltClusterInfo altClusterInfo = clusterManager.get(fanMsg.getAltClusterId());
        if (altClusterInfo == null) {
            LoggerUtil.warn(LOGGER, "Fan manager gns not managed by the connection manager,"
                    + "altClusterId is " + fanMsg.getAltClusterId() + ".");
            return;
        }

        ConcurrentHashMap<HostSpec, FanDBNodeInfo> cluster = altClusterInfo.getClusterInfo();
        HostSpec hostSpec = fanMsg.getRemoteHost();
        // An unknown host gets a new record. A known one keeps its connection lists and only takes
        // the role from the message as its status.
        FanDBNodeInfo dbNodeInfo = cluster.getOrDefault(hostSpec, new FanDBNodeInfo());
        dbNodeInfo.setDBNodeStatus(fanMsg.getRole());
        cluster.put(hostSpec, dbNodeInfo);
        altClusterInfo.setClusterInfo(cluster);
        clusterManager.put(fanMsg.getAltClusterId(), altClusterInfo);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Fan Manager, Node UP Events hosts is " + fanMsg.getRemoteHost() + ".");
        }
    }

    /**
     * True only for a non-empty list with a transition into DOWN. For example, UP to DOWN with 3
     * connections returns true, DOWN to DOWN returns false, and DOWN to UP returns false.
     */
    private boolean needToCleanConnections(Collection<PGConnection> fcfConnections, FanDBNodeStatus latestStatus,
                                           FanDBNodeStatus originalStatus) {
        if (fcfConnections == null || fcfConnections.isEmpty()) {
            return false;
        }
        if (latestStatus != FanDBNodeStatus.DOWN) {
            // clean connections only when latest status is down
            return false;
        }
        // clean connections only when status change
        return originalStatus != latestStatus;
    }

    /**
     * The first cluster that knows the host decides which list is returned. With neither TAC nor
     * ALT enabled it moves on to the next cluster. If nothing matches, it returns a fresh empty
     * list, so the release has nothing to remove.
     */
    private List<PGConnection> getConnectionsByHost(HostSpec hostSpec, Properties props) {
        for (Map.Entry<String, AltClusterInfo> entry : clusterManager.entrySet()) {
            Map<HostSpec, FanDBNodeInfo> fanConnectionManager = entry.getValue().getClusterInfo();
            if (fanConnectionManager.get(hostSpec) != null) {
                if (enableTAC(props)) {
                    return fanConnectionManager.get(hostSpec).getConnections();
                }
                if (enableALT(props)) {
                    return fanConnectionManager.get(hostSpec).getFcfConnections();
                }
            }
        }
        return new ArrayList<>();
    }

    /**
     * Checks if ALT data has been initialized
     *
     * @param altClusterId ALT cluster ID
     * @return boolean
     */
    public boolean isGnsInit(String altClusterId) {
        return clusterManager.containsKey(altClusterId);
    }

    /**
     * Get the ALT status of a specific Host
     *
     * @param param HostSpec
     * @return FanDBNodeStatus
     */
    public FanDBNodeStatus getDBNodeStatusByHost(HostSpec param) {
        // Looks the host up as given first, then through hostMap under its internal address. If
        // both miss, the result is UNKNOWN.
        try {
            return getDBNodeStatusInternal(param);
        } catch (NoSuchElementException first) {
            HostSpec hostSpec = hostMap.get(param);
            if (hostSpec == null) {
                return FanDBNodeStatus.UNKNOWN;
            }
            try {
                return getDBNodeStatusInternal(hostSpec);
            } catch (NoSuchElementException second) {
                return FanDBNodeStatus.UNKNOWN;
            }
        }
    }

    /**
     * The first cluster containing the host wins. The exception tells the caller that no cluster
     * has the host.
     */
    private FanDBNodeStatus getDBNodeStatusInternal(HostSpec hostSpec) {
        for (Map.Entry<String, AltClusterInfo> entry : clusterManager.entrySet()) {
            Map<HostSpec, FanDBNodeInfo> cluster = entry.getValue().getClusterInfo();
            if (cluster == null) {
                continue;
            }
            FanDBNodeInfo dbNodeInfo = cluster.get(hostSpec);
            if (dbNodeInfo != null) {
                return dbNodeInfo.getDBNodeStatus();
            }
        }
        throw new NoSuchElementException(String.format("There is no status of the host [%s].", hostSpec));
    }

    /**
     * Get the ALTcluster ID by HostSpec
     *
     * @param param HostSpec
     * @return String ALT cluster ID
     */
    public String getAltClusterIdByHostSpec(HostSpec param) {
        // Answers only for addresses recorded through recordIPMap. Anything else yields an empty
        // string.
        HostSpec hostSpec = hostMap.get(param);
        if (hostSpec == null) {
            return "";
        }
        for (Map.Entry<String, AltClusterInfo> entry : clusterManager.entrySet()) {
            ConcurrentHashMap<HostSpec, FanDBNodeInfo> cluster = entry.getValue().getClusterInfo();
            if (cluster.containsKey(hostSpec)) {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * Get the host TAC state
     *
     * @param param HostSpec
     * @return boolean
     */
    public boolean isInTacStatus(HostSpec param) {
        // An address never recorded through recordIPMap counts as not in TAC status.
        HostSpec hostSpec = hostMap.get(param);
        if (hostSpec == null) {
            return false;
        }
        for (Map.Entry<String, AltClusterInfo> entry : clusterManager.entrySet()) {
            Map<HostSpec, FanDBNodeInfo> cluster = entry.getValue().getClusterInfo();
            FanDBNodeInfo dbNodeInfo = cluster.get(hostSpec);
            if (dbNodeInfo != null) {
                return dbNodeInfo.getIsInTacStatus();
            }
        }
        return false;
    }

    /**
     * Store ALT status information
     *
     * @param hostSpec HostSpec
     * @param status   Host ALT information
     */
    public void reportDBNodeStatus(HostSpec hostSpec, FanDBNodeStatus status) {
        // Status is stored under the internal address from hostMap.
        HostSpec lanHostSpec = hostMap.get(hostSpec);
        if (lanHostSpec == null) {
            // The corresponding DN is not found, the current processing is abandoned
            return;
        }
        for (Map.Entry<String, AltClusterInfo> entry : clusterManager.entrySet()) {
            Map<HostSpec, FanDBNodeInfo> cluster = entry.getValue().getClusterInfo();
            FanDBNodeInfo hostConn = cluster.get(lanHostSpec);
            // Skips any cluster that lacks the host and updates every cluster that has it.
            if (hostConn == null) {
                LoggerUtil.warn(LOGGER, "Fan manager gns not managed by the connection manager,"
                        + "hostSpec is " + lanHostSpec + ".");
                continue;
            }

            hostConn.setDBNodeStatus(status);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Fan manager:FCF Quick host selection DownGrade, Host is:" + lanHostSpec
                        + ", actual status is " + status + ".");
            }
        }
    }

    /**
     * Store the mapping between external IP and internal IP
     *
     * @param hostSpec    HostSpec
     * @param lanHostSpec lanHostSpec
     */
    public void recordIPMap(HostSpec hostSpec, HostSpec lanHostSpec) {
        // Also maps the internal address to itself, so a lookup by either address yields the
        // internal one. For example, after recording ext to lan, both hostMap.get(ext) and
        // hostMap.get(lan) return lan.
        hostMap.put(hostSpec, lanHostSpec);
        hostMap.put(lanHostSpec, lanHostSpec);
    }

    /**
     * Gets the primary node of the ALT cluster
     *
     * @param alterClusterId The ALTcluster ID
     * @return FanDBNodeInfo
     */
    public FanDBNodeInfo getClusterMasterNode(String alterClusterId) {
        // Never returns null. An unknown cluster, or one with no ACTIVE_MASTER node, yields an
        // empty record. Map iteration order is unspecified, so with several masters any one of
        // them may be returned.
        AltClusterInfo clusterInfo = clusterManager.get(alterClusterId);
        if (clusterInfo == null) {
            return new FanDBNodeInfo();
        }
        Map<HostSpec, FanDBNodeInfo> newCluster = clusterInfo.getClusterInfo();
        for (Map.Entry<HostSpec, FanDBNodeInfo> entry : newCluster.entrySet()) {
            FanDBNodeInfo fanDBNodeInfo = entry.getValue();
            if (fanDBNodeInfo.getDBNodeStatus() == FanDBNodeStatus.ACTIVE_MASTER) {
                return fanDBNodeInfo;
            }
        }
        return new FanDBNodeInfo();
    }

    /**
     * Get cluster information by ALT cluster ID
     *
     * @param altClusterId ALT cluster ID
     * @return cluster Descriptive information of the cluster
     */
    public Map<HostSpec, FanDBNodeInfo> findClusterInfo(String altClusterId) {
        AltClusterInfo clusterInfo = clusterManager.get(altClusterId);
        if (clusterInfo == null) {
            LoggerUtil.warn(LOGGER, "No such cluster :" + altClusterId + ".");
            // An unknown cluster yields an empty map instead of null.
            return new HashMap<>();
        }
        return clusterInfo.getClusterInfo();
    }

    /**
     * Fill remote hosts.
     *
     * @param fanTask ALT task.
     */
    public void fillRemoteHost(FanTask fanTask) {
        // Picks the first listed remote host that has TAC connections, otherwise the first listed
        // host. For example, with hosts [a, b] where only b has connections, b is chosen. Every
        // host uses the task's single port.
        if (fanTask == null || fanTask.getRemoteHosts() == null || fanTask.getRemoteHosts().isEmpty()) {
            return;
        }

        // from string to HostSpec
        List<String> tmpRemoteHosts = fanTask.getRemoteHosts();
        List<HostSpec> remoteHostSpecs = new ArrayList<>(tmpRemoteHosts.size());
        for (String remoteHost : tmpRemoteHosts) {
            remoteHostSpecs.add(new HostSpec(remoteHost, fanTask.getPort()));
        }

        AltClusterInfo clusterInfo = clusterManager.get(fanTask.getAltClusterId());
        if (clusterInfo == null) {
            LoggerUtil.warn(LOGGER, "Fan Manager fillRemoteHost Error, No such cluster, "
                    + "AltClusterId is:" + fanTask.getAltClusterId() + ".");
            return;
        }

        ConcurrentHashMap<HostSpec, FanDBNodeInfo> clustersMap = clusterInfo.getClusterInfo();
        if (clustersMap == null) {
            fanTask.setRemoteHost(remoteHostSpecs.get(0));
            return;
        }

        for (HostSpec remoteHostSpec : remoteHostSpecs) {
            FanDBNodeInfo fanDBNodeInfo = clustersMap.get(remoteHostSpec);
            if (fanDBNodeInfo == null || fanDBNodeInfo.getConnections().isEmpty()) {
                // no connections corresponding to the specified remote host
                continue;
            }

            fanTask.setRemoteHost(remoteHostSpec);
            return;
        }

        // no corresponding connections with the remote hosts
        fanTask.setRemoteHost(remoteHostSpecs.get(0));
    }

    /**
     * Determine the cluster type corresponding to the ALT cluster ID
     *
     * @param altClusterId The ALT cluter ID
     * @return true is distributed, false is not distributed.
     */
    public boolean isAltDist(String altClusterId) {
        AltClusterInfo clusterInfo = clusterManager.get(altClusterId);
        if (clusterInfo == null) {
            return false;
        }

        return clusterInfo.getClusterType() == ClusterType.DISTRIBUTED;
    }

    /**
     * Remove the information of an ALT cluster
     *
     * @param alterClusterId The cluster ID to be removed
     */
    public void cleanAltClusterInfo(String alterClusterId) {
        clusterManager.remove(alterClusterId);
    }

    /**
     * Sort the Efficiency of the link when the probe connects
     *
     * @param hostSpecs  HostSpec array
     * @param target     Probing strategy
     */
    public void sortByRequiredServerType(HostSpec[] hostSpecs, HostRequirement target) {
        // Sorts by descending grade. Arrays.sort on objects is stable, so hosts with equal grades,
        // and every host for other requirements, keep their given order.
        Arrays.sort(hostSpecs, new Comparator<HostSpec>() {
            @Override
            public int compare(HostSpec o1, HostSpec o2) {
                switch (target) {
                    case master:
                    case secondary:
                    case preferSecondary:
                        int firstGrade = calGrade(o1, target);
                        int secondGrade = calGrade(o2, target);
                        // If the node information in two hostspecs is the same, no matter which one comes first
                        if (firstGrade == secondGrade) {
                            return 0;
                        }
                        return firstGrade < secondGrade ? 1 : -1;
                    default:
                        // Not concerned with
                        return 0;
                }
            }
        });
    }

    /**
     * Scoring hostSpec based on the link requirements
     *
     * @param hostSpec  HostSpec
     * @param target    Probing strategy
     * @return int The score
     */
    private int calGrade(HostSpec hostSpec, HostRequirement target) {
        FanDBNodeStatus fanDBNodeStatus = getDBNodeStatusByHost(hostSpec);
        switch (fanDBNodeStatus) {
            case ACTIVE_MASTER:
                // For a master requirement a master scores 2 and a secondary 1. For the secondary
                // requirements those scores are swapped, and any other status scores 0.
                return HostRequirement.master == target ? FIRST : SECOND;
            case ACTIVE_SECONDARY:
                return HostRequirement.master == target ? SECOND : FIRST;
            default:
                return 0;
        }
    }

    @Override
    public String toString() {
        return "DBConnectionTracker{" +
                "clusterManager=" + clusterManager +
                ", hostMap=" + hostMap +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DBConnectionTracker)) {
            return false;
        }
        DBConnectionTracker that = (DBConnectionTracker) o;
        return Objects.equals(clusterManager, that.clusterManager) && Objects.equals(hostMap, that.hostMap);
    }

    @Override
    public int hashCode() {
        return Objects.hash(clusterManager, hostMap);
    }
}
