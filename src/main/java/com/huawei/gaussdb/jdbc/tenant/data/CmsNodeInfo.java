/*
 * Snapshot of CMS node addresses for one cms term: the latest node list, the original node list,
 * and two concurrent maps from node to a recorded tenant term and cms term. Callers fill those
 * maps through the getters. The three ordering methods turn this state into a connection order:
 * either a plain union of both lists, or nodes ranked by a recorded term first, followed by the
 * rest. A LinkedHashSet removes duplicates while keeping each node at its first position.
 */
package com.huawei.gaussdb.jdbc.tenant.data;

import com.huawei.gaussdb.jdbc.util.HostSpec;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CmsNodeInfo {

    private final long cmsTerm;

    /**
     * The node arrays are stored and returned without copying, so callers share them with this
     * object.
     */
    private final HostSpec[] latestCmsNodes;

    private final HostSpec[] originalCmsNods;

    /**
     * These maps are mutable and shared through their getters. Any thread may record terms, so
     * they are concurrent maps.
     */
    private final Map<HostSpec, Long> cmsTenantTermMap;

    private final Map<HostSpec, Long> cmsTermMap;

    public CmsNodeInfo(long cmsTerm, HostSpec[] latestCmsNodes, HostSpec[] originalCmsNods) {
        this.cmsTerm = cmsTerm;
        this.latestCmsNodes = latestCmsNodes;
        this.originalCmsNods = originalCmsNods;
        this.cmsTenantTermMap = new ConcurrentHashMap<>();
        this.cmsTermMap = new ConcurrentHashMap<>();
    }

    public long getCmsTerm() {
        return cmsTerm;
    }

    public HostSpec[] getLatestCmsNodes() {
        return latestCmsNodes;
    }

    public HostSpec[] getOriginalCmsNods() {
        return originalCmsNods;
    }

    public Map<HostSpec, Long> getCmsTenantTermMap() {
        return cmsTenantTermMap;
    }

    public Map<HostSpec, Long> getCmsTermMap() {
        return cmsTermMap;
    }


    /**
     * Latest nodes come before original ones, and a node in both lists appears once, at its latest
     * position: latest [A,B] and original [B,C] give [A,B,C].
     */
    public HostSpec[] getConnectableCmsNodes() {
        LinkedHashSet<HostSpec> cmsNodeSet = new LinkedHashSet<>();
        cmsNodeSet.addAll(Arrays.asList(latestCmsNodes));
        cmsNodeSet.addAll(Arrays.asList(originalCmsNods));
        return cmsNodeSet.toArray(new HostSpec[0]);
    }

    /**
     * Nodes with a recorded tenant term come first, highest term first, followed by the latest and original nodes.
     */
    public HostSpec[] getSortedCmsNodesByTenantTerm() {
        // The entries are copied into an array, so the sort works on a snapshot of the concurrent
        // map. The comparator swaps its arguments to sort in descending order. Arrays.sort is
        // stable, so equal terms keep the map's iteration order. Example: {A=3, C=5}, latest [A,B]
        // and original [D] give [C,A,B,D].
        @SuppressWarnings("unchecked")
        Map.Entry<HostSpec, Long>[] array = cmsTenantTermMap.entrySet().toArray(new Map.Entry[0]);
        Arrays.sort(array, new Comparator<Map.Entry<HostSpec, Long>>() {
            @Override
            public int compare(Map.Entry<HostSpec, Long> o1, Map.Entry<HostSpec, Long> o2) {
                return Long.compare(o2.getValue(), o1.getValue());
            }
        });

        LinkedHashSet<HostSpec> cmsNodeSet = new LinkedHashSet<>();
        for (Map.Entry<HostSpec, Long> entry : array) {
            cmsNodeSet.add(entry.getKey());
        }
        cmsNodeSet.addAll(Arrays.asList(latestCmsNodes));
        cmsNodeSet.addAll(Arrays.asList(originalCmsNods));
        return cmsNodeSet.toArray(new HostSpec[0]);
    }

    /**
     * Nodes with a recorded cms term come first, highest term first, followed by the latest and original nodes.
     */
    public HostSpec[] getSortedCmsNodesByCmsTerm() {
        // Same ranking as the tenant-term method, but over cmsTermMap. With an empty map, the
        // result equals getConnectableCmsNodes.
        Map.Entry<HostSpec, Long>[] entries = cmsTermMap.entrySet().toArray(new Map.Entry[0]);
        Arrays.sort(entries, new Comparator<Map.Entry<HostSpec, Long>>() {
            @Override
            public int compare(Map.Entry<HostSpec, Long> o1, Map.Entry<HostSpec, Long> o2) {
                return Long.compare(o2.getValue(), o1.getValue());
            }
        });

        LinkedHashSet<HostSpec> cmsNodeSet = new LinkedHashSet<>();
        for (Map.Entry<HostSpec, Long> entry : entries) {
            cmsNodeSet.add(entry.getKey());
        }
        cmsNodeSet.addAll(Arrays.asList(latestCmsNodes));
        cmsNodeSet.addAll(Arrays.asList(originalCmsNods));
        return cmsNodeSet.toArray(new HostSpec[0]);
    }

}
