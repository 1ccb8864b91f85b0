/*
 * Declares eleven plain constants with no fields or methods; the last one joins the names of two
 * earlier constants.
 */
package com.huawei.gaussdb.jdbc.enums;

public enum CloudNativeNotSupportEnum {
    PG_PREPARED_XACTS,
    GS_LTXID,
    GS_ENCRYPTED_COLUMNS,
    GS_ENCRYPTED_PROC,
    PG_LOCKS,
    PGXC_NODE_AND_PGXC_DISASTER_READ_NODE,
    GS_STANDBY_READ_DELAY,
    PG_STAT_GET_STREAM_REPLICATIONS,
    ROW_NUMBER,
    GS_GET_LOCAL_BARRIER_STATUS,
    GS_ENCRYPTED_COLUMNS_AND_GS_ENCRYPTED_PROC;
}
