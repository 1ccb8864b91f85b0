/*
 * Carries host specs, their integer statuses, a cluster id, a cluster type, a cluster role and a
 * reconnect timeout as a plain mutable value object. Each field has a getter and setter, and
 * equality and hashing use all six fields.
 */
package com.huawei.gaussdb.jdbc.jdbc.alt.fan;

import com.huawei.gaussdb.jdbc.jdbc.alt.enums.ClusterRole;
import com.huawei.gaussdb.jdbc.jdbc.alt.enums.ClusterType;
import com.huawei.gaussdb.jdbc.util.HostSpec;

import java.util.List;
import java.util.Objects;

public class InitDBConnMsg {
    private List<HostSpec> hostSpecs;
    private List<Integer> hostStatuses;
    private String altClusterId;
    private ClusterType dist;
    private ClusterRole clusterRole;
    /**
     * Stays 0 until setReConnectTimeout is called.
     */
    private long reConnectTimeout = 0;

    public List<Integer> getHostStatuses() {
        return hostStatuses;
    }

    public void setHostStatuses(List<Integer> hostStatuses) {
        this.hostStatuses = hostStatuses;
    }

    public List<HostSpec> getHostSpecs() {
        return hostSpecs;
    }

    /**
     * Keeps the passed list itself, so later changes the caller makes show through here and in
     * equals and hashCode.
     */
    public void setHostSpecs(List<HostSpec> hostSpecs) {
        this.hostSpecs = hostSpecs;
    }

    public String getAltClusterId() {
        return altClusterId;
    }

    public void setAltClusterId(String altClusterId) {
        this.altClusterId = altClusterId;
    }

    public ClusterType getDist() {
        return dist;
    }

    public void setDist(ClusterType dist) {
        this.dist = dist;
    }

    public ClusterRole getClusterRole() {
        return clusterRole;
    }

    public void setClusterRole(ClusterRole clusterRole) {
        this.clusterRole = clusterRole;
    }

    public long getReConnectTimeout() {
        return reConnectTimeout;
    }

    public void setReConnectTimeout(long reConnectTimeout) {
        this.reConnectTimeout = reConnectTimeout;
    }

    @Override
    public String toString() {
        return "InitDBConnMsg{" + "hostSpecs=" + hostSpecs
                + ", hostStatuses=" + hostStatuses
                + ", altClusterId='" + altClusterId + '\''
                + ", clusterType=" + dist
                + ", clusterRole=" + clusterRole
                + ", reConnectTimeout=" + reConnectTimeout
                + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof InitDBConnMsg)) {
            return false;
        }
        InitDBConnMsg that = (InitDBConnMsg) o;
        // Enums are compared by identity and the rest null-safely. The long timeout is boxed for
        // Objects.equals, which compares values, so equal timeouts match.
        return dist == that.dist && clusterRole == that.clusterRole
                && Objects.equals(hostSpecs, that.hostSpecs)
                && Objects.equals(hostStatuses, that.hostStatuses)
                && Objects.equals(altClusterId, that.altClusterId)
                && Objects.equals(reConnectTimeout, that.reConnectTimeout);
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals, so equal messages hash alike. The lists are hashed
        // by content, so changing one after the message is stored in a hash set changes its hash.
        return Objects.hash(hostSpecs, hostStatuses, altClusterId, dist, clusterRole, reConnectTimeout);
    }
}
