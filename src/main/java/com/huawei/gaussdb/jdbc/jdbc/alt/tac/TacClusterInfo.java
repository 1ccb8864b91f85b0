/*
 * Holds one cluster's TAC state: the nodes to be closed, a timeout flag, a failure flag, and a map
 * from host to suspended-thread entries. The two flags are AtomicBoolean, so their reads and
 * writes are seen across threads without further locking. The node list and the map are stored and
 * returned by reference, so every holder of this object shares the same collections.
 */
package com.huawei.gaussdb.jdbc.jdbc.alt.tac;

import com.huawei.gaussdb.jdbc.jdbc.alt.fan.FanDBNodeInfo;
import com.huawei.gaussdb.jdbc.util.HostSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

// Store all the key information for cluster processing TAC tasks.
public class TacClusterInfo {

    // nodes that need to be closed
    private List<FanDBNodeInfo> maintenanceNodes = new ArrayList<>();

    // Whether the task execution times out.
    private final AtomicBoolean isTimeOut = new AtomicBoolean(false);

    /**
     * Marks that TAC processing for this cluster has failed. It is read through isTacFailed and
     * set through setTacFailed.
     */
    private final AtomicBoolean tacFailed = new AtomicBoolean(false);

    // Save the thread key information that remains in the TAC state.
    private ConcurrentHashMap<HostSpec, List<Object>> suspendThreads = new ConcurrentHashMap<>();

    /**
     * Returns the live map, not a copy, so an entry added or removed by one caller is seen by
     * every other holder.
     */
    public ConcurrentHashMap<HostSpec, List<Object>> getSuspendThreads() {
        return suspendThreads;
    }

    public void setSuspendThreads(ConcurrentHashMap<HostSpec, List<Object>> suspendThreads) {
        this.suspendThreads = suspendThreads;
    }

    public List<FanDBNodeInfo> getMaintenanceNodes() {
        return maintenanceNodes;
    }

    public void setMaintenanceNodes(List<FanDBNodeInfo> maintenanceNodes) {
        this.maintenanceNodes = maintenanceNodes;
    }

    /**
     * Replaces the whole node list with a new list holding only targetDBNode, so any nodes set
     * before are dropped rather than kept.
     */
    public void setMaintenanceNodes(FanDBNodeInfo targetDBNode) {
        List<FanDBNodeInfo> fanNodeInfoList = new ArrayList<>();
        fanNodeInfoList.add(targetDBNode);
        setMaintenanceNodes(fanNodeInfoList);
    }

    /**
     * Reads the flag atomically. Another thread may change it between this read and any action
     * taken on it.
     */
    public boolean getIsTimeOut() {
        return isTimeOut.get();
    }

    public void setIsTimeOut(boolean isTimeOut) {
        this.isTimeOut.set(isTimeOut);
    }

    public boolean isTacFailed() {
        return tacFailed.get();
    }

    public void setTacFailed(boolean tacFailed) {
        this.tacFailed.set(tacFailed);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TacClusterInfo)) {
            return false;
        }
        TacClusterInfo that = (TacClusterInfo) o;
        return Objects.equals(maintenanceNodes, that.maintenanceNodes)
            && Objects.equals(isTimeOut, that.isTimeOut)
            && Objects.equals(suspendThreads, that.suspendThreads);
    }

    @Override
    public int hashCode() {
        return Objects.hash(maintenanceNodes, isTimeOut, suspendThreads);
    }

    @Override
    public String toString() {
        // Prints the collection sizes instead of their contents. It throws NullPointerException if
        // either collection was set to null.
        return "TacClusterInfo{" + "maintenanceNodeSize=" + maintenanceNodes.size()
            + ", isTimeOut=" + isTimeOut
            + ", suspendThreadSize=" + suspendThreads.size() + '}';
    }
}
