/*
 * Tenant-side error codes carried as longs, with a reverse lookup from a received numeric code to
 * its constant. The lookup map is keyed by errCode, so each code must stay unique for of to return
 * the right constant.
 */
package com.huawei.gaussdb.jdbc.tenant.enums;

import com.huawei.gaussdb.jdbc.util.MapUtils;

import java.util.Map;

public enum TenantErrCode implements BaseEnum<Long, TenantErrCode> {
    // tenant error code
    SUCCESS(0L),
    ERROR_MT_NO_AVAILABLE_TENANT_NODE(5527622909966L),
    ERROR_MT_CONN_INVALID_GET_AUTH_MODE_MSG_FORMAT(5501853107972L),
    ERROR_MT_CONN_INVALID_GET_COMMON_INFOS_MSG_FORMAT(5501853107975L),
    ERROR_MT_CONN_GET_COMMON_INFOS_AUTH_FAILED(5501853107976L),
    ERROR_MT_CONN_DISPATCH_CONN_AUTH_FAILED(5501853107985L),
    ERROR_MT_CONN_PARSE_DISPATCH_CONN_PARAM_FAILED(5501853107988L),
    ERROR_MT_CONN_CMS_TOKEN_GENERATE_FAILED(5501853108004L),
    ERROR_MT_CONN_PARSE_URL_BUF_FAILED(5501853108005L),
    ERROR_MT_CONN_BUILD_PACKET_FAILED(5501853108006L),
    ERROR_MT_CONN_TERM_CHECK_FAILED(5501853108007L),
    ERROR_MT_CONN_CHECK_VERSION_FAILED(5501853108008L),
    ERROR_MT_CONN_NEED_NEGOTIATE_SSL(5501853108021L),
    UNKNOWN(Long.MAX_VALUE);

    /**
     * Enum static fields initialise after all constants exist, so every errCode is already set
     * when this map is built.
     */
    private static final Map<Long, TenantErrCode> tenantErrorCodeMap = EnumUtil.enumToMap(TenantErrCode.class);

    private long errCode;

    TenantErrCode(long errCode) {
        this.errCode = errCode;
    }

    public long getErrCode() {
        return errCode;
    }

    /**
     * The long is boxed to a Long key; of(5501853108021L) returns
     * ERROR_MT_CONN_NEED_NEGOTIATE_SSL, while an unlisted code such as 1 returns UNKNOWN rather
     * than null.
     */
    public static TenantErrCode of(long value) {
        return MapUtils.getOrDefault(tenantErrorCodeMap, value, UNKNOWN);

    }

    @Override
    public Long getMapKey() {
        return errCode;
    }

    @Override
    public TenantErrCode getMapVal() {
        return this;
    }
}
