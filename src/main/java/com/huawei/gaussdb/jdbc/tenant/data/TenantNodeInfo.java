/*
 * Snapshot of the tenant nodes for one tenant term, with a TenantNodeHashSelector built lazily and
 * cached for each TenantServiceTag. getSelector turns a tag into preferred and backup address
 * sets. The DEFAULT tag makes every node preferred, while other tags pick nodes by service group
 * or node id. Each cached selector is reused for as long as this snapshot lives.
 */
package com.huawei.gaussdb.jdbc.tenant.data;

import com.huawei.gaussdb.jdbc.tenant.TenantNodeHashSelector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TenantNodeInfo {

    private final long tenantTerm;
    
    private final TenantNode[] tenantNodes;

    /**
     * Keyed by tag equality, so equal tags share one selector.
     */
    private final Map<TenantServiceTag, TenantNodeHashSelector> selectorMap;

    public TenantNodeInfo(long tenantTerm, TenantNode[] tenantNodes) {
        this.tenantTerm = tenantTerm;
        this.tenantNodes = tenantNodes;
        this.selectorMap = new ConcurrentHashMap<>();
    }

    public long getTenantTerm() {
        return tenantTerm;
    }

    public TenantNode[] getTenantNodes() {
        return tenantNodes;
    }

    /**
     * Double-checked lookup: a lock-free read first, then a recheck under the lock. This builds
     * only one selector per tag even when threads race.
     */
    public TenantNodeHashSelector getSelector(TenantServiceTag serviceTag) {
        TenantNodeHashSelector selector = selectorMap.get(serviceTag);
        if (selector != null) {
            return selector;
        }
        synchronized (selectorMap) {
            selector = selectorMap.get(serviceTag);
            if (selector != null) {
                return selector;
            }
            Set<TenantNode.TenantNodeAddr> preferredNodeAddrSet;
            Set<TenantNode.TenantNodeAddr> backupNodeAddrSet;

            // DEFAULT means every node is preferred and there is no backup set.
            if (TenantServiceTag.DEFAULT.equals(serviceTag)) {
                preferredNodeAddrSet = getNodeAddrSet(tenantNodes);
                backupNodeAddrSet = Collections.emptySet();
            } else {
                TenantNode[] preferredNodes = filterNodes(serviceTag.getPreferredServiceGroup(), serviceTag.getPreferredNodeIds());
                TenantNode[] backupNodes = filterNodes(serviceTag.getBackupServiceGroup(), serviceTag.getBackupNodeIds());
                preferredNodeAddrSet = getNodeAddrSet(preferredNodes);
                backupNodeAddrSet = getNodeAddrSet(backupNodes);
            }
            selector = new TenantNodeHashSelector(preferredNodeAddrSet, backupNodeAddrSet);
            selectorMap.put(serviceTag, selector);
            return selector;
        }
    }

    /**
     * A node matches if it belongs to the group OR its id is in the set. For group "g1" and ids
     * {3}, a g1 node with id 1 and a g2 node with id 3 both match. A node can end up in both the
     * preferred and the backup result.
     */
    private TenantNode[] filterNodes(String serviceGroup, Set<Integer> serviceNodeIds) {
        List<TenantNode> nodes = new ArrayList<>();
        for (TenantNode node : tenantNodes) {
            if (node.getServiceGroups().contains(serviceGroup) || serviceNodeIds.contains(node.getServiceNodeId())) {
                nodes.add(node);
            }
        }
        return nodes.toArray(new TenantNode[nodes.size()]);
    }

    /**
     * Returns addresses deduplicated through a HashSet. Null or empty input gives the immutable
     * empty set.
     */
    private Set<TenantNode.TenantNodeAddr> getNodeAddrSet(TenantNode[] nodes) {
        if (nodes == null || nodes.length == 0) {
            return Collections.emptySet();
        }
        Set<TenantNode.TenantNodeAddr> nodeIdSet = new HashSet<>(nodes.length);
        for (TenantNode tenantNode : nodes) {
            nodeIdSet.add(tenantNode.getAddr());
        }
        return nodeIdSet;
    }
}
