/*
 * Builds two consistent-hash rings, one for preferred node addresses and one for backup addresses,
 * and picks a node for a string key by walking clockwise from the key's hash past any failed
 * nodes. The constructor places 128 points per node on its ring by hashing "host:port:i". select
 * tries the preferred ring first and falls back to the backup ring only when the preferred lookup
 * yields null. The rings are filled once in the constructor and only read afterwards.
 */
package com.huawei.gaussdb.jdbc.tenant;

import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;
import com.huawei.gaussdb.jdbc.tenant.data.TenantNode.TenantNodeAddr;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * TenantNode hash ring node selector.
 *
 */
public class TenantNodeHashSelector {
    private static final Log LOGGER = Logger.getLogger(TenantNodeHashSelector.class.getName());

    /**
     * Number of ring points given to each node; more points spread keys more evenly across the
     * nodes.
     */
    private static final int REPLICA_NUMBER = 128;

    /**
     * Union of the preferred and backup addresses; an address present in both sets appears here
     * once.
     */
    private final Set<TenantNodeAddr> allNodeAddrSet;
    private final Set<TenantNodeAddr> preferredNodeAddrSet;
    private final TreeMap<Long, TenantNodeAddr> preferredHashCircle;
    private final Set<TenantNodeAddr> backupNodeAddrSet;
    private final TreeMap<Long, TenantNodeAddr> backupHashCircle;

    /**
     * Constructor of tenantNode hash ring node selector.
     *
     * @param preferredNodeAddrSet preferred node list.
     * @param backupNodeAddrSet backup node list.
     */
    public TenantNodeHashSelector(Set<TenantNodeAddr> preferredNodeAddrSet, Set<TenantNodeAddr> backupNodeAddrSet) {
        this.preferredNodeAddrSet = preferredNodeAddrSet;
        this.preferredHashCircle = new TreeMap<>();
        this.backupNodeAddrSet = backupNodeAddrSet;
        this.backupHashCircle = new TreeMap<>();
        this.allNodeAddrSet = new HashSet<>();
        this.allNodeAddrSet.addAll(preferredNodeAddrSet);
        this.allNodeAddrSet.addAll(backupNodeAddrSet);

        for (TenantNodeAddr tenantNodeAddr : this.preferredNodeAddrSet) {
            for (int i = 0; i < REPLICA_NUMBER; i++) {
                long hashValue = getHashValue(tenantNodeAddr.getHost() + ":" + tenantNodeAddr.getPort() + ":" + i);
                // When two points share a hash, the map keeps only the node put last, so a node
                // can end up with fewer than 128 points.
                preferredHashCircle.put(hashValue, tenantNodeAddr);
            }
        }
        for (TenantNodeAddr tenantNodeAddr : this.backupNodeAddrSet) {
            for (int i = 0; i < REPLICA_NUMBER; i++) {
                long hashValue = getHashValue(tenantNodeAddr.getHost() + ":" + tenantNodeAddr.getPort() + ":" + i);
                backupHashCircle.put(hashValue, tenantNodeAddr);
            }
        }
    }

    /**
     * Returns the set passed to the constructor itself, so later changes to that set show up here
     * but not on the ring.
     */
    public Set<TenantNodeAddr> getPreferredNodeAddrSet() {
        return preferredNodeAddrSet;
    }

    public Set<TenantNodeAddr> getBackupNodeAddrSet() {
        return backupNodeAddrSet;
    }

    public Set<TenantNodeAddr> getAllNodeAddrSet() {
        return allNodeAddrSet;
    }

    /**
     * Select one available tenantNode to receive request.
     *
     * @param hashKey hashKey for select one tenantNode.
     * @param failNodes failed nodes set.
     * @return one available tenantNode.
     */
    public TenantNodeAddr select(String hashKey, Set<TenantNodeAddr> failNodes) {
        TenantNodeAddr tenantNodeAddr = getTenantNodeAddr(hashKey, failNodes, false);
        if (tenantNodeAddr != null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Select node in preferredNodes, hashKey: " + hashKey + ", preferredNodes: "
                        + preferredNodeAddrSet + ", failNodes: " + failNodes + ", selectedNode: "
                        + tenantNodeAddr + ".");
            }
            return tenantNodeAddr;
        }

        // This can still return null when the backup ring is empty or all its nodes have failed,
        // and the caller receives that null.
        tenantNodeAddr = getTenantNodeAddr(hashKey, failNodes, true);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Select node in backupNodes, hashKey: " + hashKey + ", preferredNodes: "
                    + preferredNodeAddrSet + ", backupNodes: " + backupNodeAddrSet + ", failNodes: "
                    + failNodes + ", selectedNode: " + tenantNodeAddr + ".");
        }
        return tenantNodeAddr;
    }

    private TenantNodeAddr getTenantNodeAddr(String hashKey, Set<TenantNodeAddr> failNodes, boolean opBackupNode) {
        final Set<TenantNodeAddr> nodeIdSet = opBackupNode ? backupNodeAddrSet : preferredNodeAddrSet;
        final TreeMap<Long, TenantNodeAddr> hashCircle = opBackupNode ? backupHashCircle : preferredHashCircle;
        // As long as the ring holds the same nodes as nodeIdSet, these guards make sure the loop
        // below meets at least one node not in failNodes; without the containsAll check the loop
        // would never end.
        if (hashKey == null || hashCircle.isEmpty() || failNodes.containsAll(nodeIdSet)) {
            return null;
        }

        long hashValue = getHashValue(hashKey);
        TenantNodeAddr tenantNodeAddr = null;
        while (true) {
            // ceilingEntry finds the first point at or after the hash, and past the last point the
            // search wraps to firstEntry; for example, hash 900 on points {100, 500} picks 100.
            Map.Entry<Long, TenantNodeAddr> entry = hashCircle.ceilingEntry(hashValue);
            if (entry == null) {
                entry = hashCircle.firstEntry();
            }
            if (failNodes.contains(entry.getValue())) {
                // Ring keys lie in int range, so adding 1 to a long key cannot overflow.
                hashValue = entry.getKey() + 1; // skip the failed node and continue searching for the next one.
            } else {
                tenantNodeAddr = entry.getValue();
            }
            if (tenantNodeAddr != null) {
                break;
            }
        }

        return tenantNodeAddr;
    }

    private long getHashValue(String key) {
        int prime = 16777619;
        // Each char is xor-ed in and then multiplied, with int wrap-around, and shift-add and
        // shift-xor steps then spread the bits. The int is sign-extended on return, so ring keys
        // can be negative.
        int hash = -2128831035;
        for (int i = 0; i < key.length(); i++) {
            hash = (hash ^ key.charAt(i)) * prime;
        }

        hash += hash << 13;
        hash ^= hash >> 7;
        hash += hash << 3;
        hash ^= hash >> 17;
        hash += hash << 5;
        return hash;
    }
}
