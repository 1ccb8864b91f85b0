/*
 * Holds the per-node state used for fast application notification: two connection lists that start
 * as synchronized linked lists, a node status, and a flag. Equality and hashing cover all four
 * fields, while toString leaves out the lists.
 */
package com.huawei.gaussdb.jdbc.jdbc.alt.fan;

import com.huawei.gaussdb.jdbc.PGConnection;
import com.huawei.gaussdb.jdbc.jdbc.alt.enums.FanDBNodeStatus;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * Status and tracked connections of a FAN database node.
 */
public class FanDBNodeInfo {
    /**
     * store the database connection objects from fan manager
     */
    private List<PGConnection> connections = Collections.synchronizedList(new LinkedList<PGConnection>());
    private List<PGConnection> fcfConnections = Collections.synchronizedList(new LinkedList<PGConnection>());
    /**
     * Stays UNKNOWN until setDBNodeStatus is called.
     */
    private FanDBNodeStatus dBNodeStatus = FanDBNodeStatus.UNKNOWN;
    private boolean isInTacStatus;

    public boolean getIsInTacStatus() {
        return isInTacStatus;
    }

    public void setIsInTacStatus(final boolean isInTacStatus) {
        this.isInTacStatus = isInTacStatus;
    }

    /**
     * Returns the live list rather than a copy, so callers that add or remove connections change
     * this node's state directly.
     */
    public List<PGConnection> getConnections() {
        return connections;
    }

    /**
     * Replaces the list reference, so the node is only synchronized if the caller passes a
     * synchronized list.
     */
    public void setConnections(final List<PGConnection> connections) {
        this.connections = connections;
    }

    public List<PGConnection> getFcfConnections() {
        return fcfConnections;
    }

    public void setFcfConnections(final List<PGConnection> fcfConnections) {
        this.fcfConnections = fcfConnections;
    }

    public FanDBNodeStatus getDBNodeStatus() {
        return dBNodeStatus;
    }

    public void setDBNodeStatus(FanDBNodeStatus dBNodeStatus) {
        this.dBNodeStatus = dBNodeStatus;
    }

    @Override
    public String toString() {
        return "FanDBNodeInfo{" + "dBNodeStatus=" + dBNodeStatus + ", isInTacStatus=" + isInTacStatus + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FanDBNodeInfo)) {
            return false;
        }
        FanDBNodeInfo that = (FanDBNodeInfo) o;
        // Status enums compare by identity; lists compare element by element, and Objects.equals
        // also handles null lists passed to the setters.
        return isInTacStatus == that.isInTacStatus && dBNodeStatus == that.dBNodeStatus
                && Objects.equals(connections, that.connections)
                && Objects.equals(fcfConnections, that.fcfConnections);
    }

    @Override
    public int hashCode() {
        // The hash changes whenever either list gains or loses a connection.
        return Objects.hash(connections, fcfConnections, dBNodeStatus, isInTacStatus);
    }
}
