/*
 * Smart route modes, chosen by a one-letter setting.
 */
package com.huawei.gaussdb.jdbc.smartroute.enums;

public enum SmartRoutePolicy {
    /**
     * none: no smart route, data: route by data
     */
    NONE("n"),

    DATA("d");

    private final String policy;

    SmartRoutePolicy(String policy) {
        this.policy = policy;
    }

    /**
     * Matches "n" or "d" ignoring case; null, empty or any other text falls back to NONE.
     */
    public static SmartRoutePolicy getSmartRoutePolicy(String smartRoutePolicy) {
        if (smartRoutePolicy == null || smartRoutePolicy.isEmpty()) {
            return SmartRoutePolicy.NONE;
        }

        for (SmartRoutePolicy policy : SmartRoutePolicy.values()) {
            if (policy.policy.equalsIgnoreCase(smartRoutePolicy)) {
                return policy;
            }
        }

        return SmartRoutePolicy.NONE;
    }
}
