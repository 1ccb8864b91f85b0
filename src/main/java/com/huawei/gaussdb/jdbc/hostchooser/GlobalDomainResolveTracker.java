/*
 * Caches DNS resolution results per domain name in one static map shared by every caller.
 * refreshOrCreateResolveInfo resolves a domain the first time it is seen, and re-resolves it once
 * its update interval has passed. getExpiredDomains lists stale entries so a caller can pass each
 * one to refreshResolveInfo. checkDomainIp answers only from the cache and never resolves.
 * Separately, the two validators check the primaryDomains and priorityDomains properties against
 * the number of comma-separated entries in PG_PORT_URL.
 */
package com.huawei.gaussdb.jdbc.hostchooser;

import com.huawei.gaussdb.jdbc.PGProperty;
import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;
import com.huawei.gaussdb.jdbc.util.PSQLException;
import com.huawei.gaussdb.jdbc.util.PSQLState;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GlobalDomainResolveTracker {

    private static Log LOGGER = Logger.getLogger(GlobalDomainResolveTracker.class.getName());

    /**
     * Keyed by domain name. No method here removes entries, so each domain stays cached once
     * added.
     */
    private static ConcurrentHashMap<String, DomainResolveInfo> domainResolveMap = new ConcurrentHashMap<>();

    /**
     * Check a ip is the resolve of domain.
     *
     * @param domain domain name
     * @param ip ip
     * @return the result
     */
    public static boolean checkDomainIp(String domain, String ip) {
        // A domain that has never been resolved, or has no IP list yet, yields false.
        DomainResolveInfo resolveInfo = domainResolveMap.get(domain);
        return resolveInfo != null && resolveInfo.getHostIps() != null
                && resolveInfo.getHostIps().contains(ip);
    }

    /**
     * Resolve the domain
     *
     * @param domainName domain name
     * @return List
     * @throws SQLException if failed
     */
    protected static List<String> resolveDomain(String domainName) throws SQLException {
        InetAddress[] addrs;
        try {
            // One name may map to several addresses, for example IPv4 and IPv6 records. A lookup
            // failure is logged and rethrown as a PSQLException with IO_ERROR.
            addrs = InetAddress.getAllByName(domainName);
        } catch (UnknownHostException e) {
            LOGGER.error("UnknownHostException occurred when resolve domain.", e);
            throw new PSQLException(
                    "[GlobalDomainResolveTracker]failed to parse domain name '" + domainName + "'", PSQLState.IO_ERROR, e);
        }
        // Duplicates are dropped and the list is sorted as strings. Two lookups that return the
        // same set in a different order then compare equal in refreshResolveInfo. For example,
        // answers b, a, b become [a, b].
        List<String> ips = new ArrayList<>();
        for (InetAddress addr : addrs) {
            if (!ips.contains(addr.getHostAddress())) {
                ips.add(addr.getHostAddress());
            }
        }
        Collections.sort(ips);
        return ips;
    }

    /**
     * Create a domain resolve info.
     *
     * @param domainName domain name
     * @param updateInterval update interval
     * @return DomainResolveInfo
     * @throws SQLException if failed
     */
    public static DomainResolveInfo refreshOrCreateResolveInfo(String domainName, long updateInterval)
            throws SQLException {
        DomainResolveInfo resolveInfo = domainResolveMap.get(domainName);
        // A new entry is resolved before it is published, so other threads never see it without
        // IPs, and a failed lookup caches nothing. If two threads race, putIfAbsent keeps the
        // first entry, and the caller gets whichever instance the map holds.
        if (resolveInfo == null) {
            resolveInfo = new DomainResolveInfo(domainName, updateInterval);
            refreshResolveInfo(resolveInfo);
            DomainResolveInfo preValue = domainResolveMap.putIfAbsent(domainName, resolveInfo);
            return preValue == null ? resolveInfo : preValue;
        } else if (resolveInfo.getLastUpdated() + 1000L * resolveInfo.getUpdateInterval()
                <= System.currentTimeMillis()) {
            // Reached when lastUpdated + 1000 * updateInterval <= now, so the interval is in
            // seconds. For example, interval 30 with a last update at T ms refreshes at T + 30000
            // or later. The cached instance is updated in place.
            refreshResolveInfo(resolveInfo);
            return resolveInfo;
        }

        return resolveInfo;
    }

    /**
     * Refresh the domain resolve info cache.
     *
     * @param resolveInfo domain resolve info cache
     * @throws SQLException if failed
     */
    public static void refreshResolveInfo(DomainResolveInfo resolveInfo) throws SQLException {
        if (resolveInfo == null) {
            return;
        }

        List<String> ips = resolveDomain(resolveInfo.getDomainName());
        // ips.equals(null) is false, so an entry with no IP list yet takes the update branch. Only
        // the unchanged branch calls refreshLastUpdated directly.
        if (!ips.equals(resolveInfo.getHostIps())) {
            List<String> oldIps = resolveInfo.getHostIps();
            resolveInfo.setHostIps(ips);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("[GlobalDomainResolveTracker] domain resolve result updated for "
                        + resolveInfo.getDomainName() + " from " + oldIps + " to " + ips + ".");
            }
        } else {
            resolveInfo.refreshLastUpdated();
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("[GlobalDomainResolveTracker] do not need to update domain resolve result for "
                        + resolveInfo.getDomainName() + " with hostIps " + resolveInfo.getHostIps() + ".");
            }
        }
    }

    /**
     * Get expired cache.
     *
     * @return result set
     */
    public static Set<DomainResolveInfo> getExpiredDomains() {
        Set<DomainResolveInfo> domainResolveInfos = new HashSet<>();
        // The cutoff time is read once, so every entry is judged against the same instant. The
        // loop applies the same seconds-based rule as refreshOrCreateResolveInfo and returns a new
        // set rather than a view of the map.
        long currentTimeMillis = System.currentTimeMillis();
        for (DomainResolveInfo value : domainResolveMap.values()) {
            if (value.getLastUpdated() + 1000L * value.getUpdateInterval() <= currentTimeMillis) {
                domainResolveInfos.add(value);
            }
        }
        return domainResolveInfos;
    }

    /**
     * Check the config of primaryDomains and priorityDomains.
     *
     * @param props the enviroment properties
     * @return the check result
     */
    public static boolean isValidPriorityAndPrimaryDomains(Properties props) {
        int primaryDomains;
        int priorityDomains;
        int lengthPgPortUrl;
        try {
            // getInt throws PSQLException for a non-numeric value. The catch below reports that in
            // terms of primaryDomains, whichever property failed.
            primaryDomains = PGProperty.PRIMARY_DOMAINS.getInt(props);
            priorityDomains = PGProperty.PRIORITY_DOMAINS.getInt(props);
            String pgPrortUrl = PGProperty.PG_PORT_URL.get(props);
            // The node count is the number of comma-separated PG_PORT_URL entries, or 0 when the
            // property is absent. With 0 nodes, the primaryDomains >= 0 check below always
            // rejects.
            lengthPgPortUrl = pgPrortUrl == null ? 0 : pgPrortUrl.split(",").length;
        } catch (PSQLException e) {
            LOGGER.warn("When configuring primary domains, \"primaryDomains\" should be number.", e);
            return false;
        }
        if (primaryDomains < 0) {
            LOGGER.warn("When configuring primary domains, The number of primary domains should not be less than 0.");
            return false;
        }
        if (priorityDomains < 0) {
            LOGGER.warn("When configuring priority domains, The number of priority domains should not be less than 0.");
            return false;
        }
        if (primaryDomains >= lengthPgPortUrl) {
            LOGGER.warn("When configuring primary domains, The number of primary domains should be less than "
                    + " the number of nodes on the URL.");
            return false;
        }
        if (priorityDomains >= lengthPgPortUrl) {
            LOGGER.warn("When configuring priority domains, The number of priority domains should be less than "
                    + " the number of nodes on the URL.");
            return false;
        }
        // The combined rule applies only when primaryDomains > 0. With 5 nodes, primary 2 and
        // priority 1 pass (1 < 2, 3 < 5), while primary 2 and priority 2 fail. With primary 0,
        // priority only has to be below the node count.
        if (priorityDomains >= primaryDomains || priorityDomains + primaryDomains >= lengthPgPortUrl) {
            if (primaryDomains > 0) {
                LOGGER.warn("When configuring priority domains, The number of priority domains should"
                        + " be less than the number of clusters nodes.");
                return false;
            }
        }
        return true;
    }

    /**
     * Check the config of primaryDomains.
     *
     * @param props the enviroment properties
     * @return the check result
     */
    public static boolean isVaildPrimaryDomains(Properties props) {
        try {
            // Any value other than 0 passes, so negative values pass here. Range checks live in
            // isValidPriorityAndPrimaryDomains.
            int primaryDomains = PGProperty.PRIMARY_DOMAINS.getInt(props);
            return primaryDomains != 0;
        } catch (PSQLException e) {
            LOGGER.warn("When configuring primary domains, \"primaryDomains\" should be number.", e);
            return false;
        }
    }
}
