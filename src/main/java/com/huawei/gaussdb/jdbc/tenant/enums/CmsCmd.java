/*
 * Enumerates CMS command codes and maps an integer code back to its constant, with UNKNOWN as the
 * fallback.
 */
package com.huawei.gaussdb.jdbc.tenant.enums;

import com.huawei.gaussdb.jdbc.util.MapUtils;

import java.util.Map;

public enum CmsCmd implements BaseEnum<Integer, CmsCmd> {
    HEARTBEAT(0),
    CMS_TERM(1),
    TENANT_TERM(2),
    UNKNOWN(Integer.MAX_VALUE);

    private static final Map<Integer, CmsCmd> cmsCmdMap = EnumUtil.enumToMap(CmsCmd.class);

    private int cmd;

    CmsCmd(int cmd) {
        this.cmd = cmd;
    }

    /**
     * Looks the code up in the map built once at class load. Codes other than 0, 1 and 2 give
     * UNKNOWN.
     */
    public static CmsCmd of(Integer val) {
        return MapUtils.getOrDefault(cmsCmdMap, val, UNKNOWN);
    }

    public int getCmd() {
        return cmd;
    }

    @Override
    public Integer getMapKey() {
        return cmd;
    }

    @Override
    public CmsCmd getMapVal() {
        return this;
    }
}
