/*
 * Describes one tenant service node: its host and port, held as a TenantNodeAddr, the service
 * group names it belongs to, and its numeric service node id. Nodes have value equality over all
 * three parts. They sort by id alone, and the address can be turned into a HostSpec for
 * connecting. The group set is kept as given, so its contents take part in equals and hashCode.
 */
package com.huawei.gaussdb.jdbc.tenant.data;

import com.huawei.gaussdb.jdbc.util.HostSpec;

import java.util.Objects;
import java.util.Set;

public class TenantNode implements Comparable<TenantNode> {
    private final TenantNodeAddr addr;
    private final Set<String> serviceGroups;
    private final int serviceNodeId;

    public TenantNode(String host, int port, Set<String> serviceGroups, int serviceNodeId) {

        this.addr = new TenantNodeAddr(host, port);
        this.serviceGroups = serviceGroups;
        this.serviceNodeId = serviceNodeId;
    }

    public TenantNode.TenantNodeAddr getAddr() {
        return addr;
    }

    public Set<String> getServiceGroups() {
        return serviceGroups;
    }

    public int getServiceNodeId() {
        return serviceNodeId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TenantNode)) {
            return false;
        }
        TenantNode that = (TenantNode) o;
        // The id is compared first because it is a cheap int check before the address and set
        // comparisons.
        return serviceNodeId == that.serviceNodeId
                && Objects.equals(addr, that.addr)
                && Objects.equals(serviceGroups, that.serviceGroups);
    }

    @Override
    public int hashCode() {
        return Objects.hash(addr, serviceGroups, serviceNodeId);
    }

    @Override
    public String toString() {
        return "TenantNode{" +
                "addr=" + addr +
                ", serviceGroups=" + serviceGroups +
                ", serviceNodeId=" + serviceNodeId +
                '}';
    }

    /**
     * Ordering uses only serviceNodeId, so two nodes with the same id but different addresses
     * compare as 0 even though equals is false. A sorted set such as TreeSet would keep only one
     * of them.
     */
    @Override
    public int compareTo(TenantNode that) {

        return Integer.compare(this.serviceNodeId, that.getServiceNodeId());
    }

    public static class TenantNodeAddr {
        private final String host;
        private final int port;

        public TenantNodeAddr(String host, int port) {
            this.host = host;
            this.port = port;
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof TenantNode.TenantNodeAddr)) {
                return false;
            }
            TenantNodeAddr that = (TenantNodeAddr) o;
            return port == that.port && Objects.equals(host, that.host);
        }

        @Override
        public int hashCode() {
            return Objects.hash(host, port);
        }

        @Override
        public String toString() {
            return host + ":" + port;
        }

        /**
         * Builds a new HostSpec from the same host and port each time it is called.
         */
        public HostSpec toHoseSpec() {
            return new HostSpec(this.getHost(), this.getPort());
        }
    }
}
