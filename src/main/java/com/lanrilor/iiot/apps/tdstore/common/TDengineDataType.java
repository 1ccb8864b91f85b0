/*
 * The driver's TDengine type names, with a parser for the type text that DESCRIBE reports.
 */
package com.lanrilor.iiot.apps.tdstore.common;

/**
 * TDengine 数据类型（驱动的类型名）
 */
public enum TDengineDataType {
    NULL, BOOL, TINYINT, UTINYINT, SMALLINT, USMALLINT, INT, UINT, BIGINT, UBIGINT, FLOAT, DOUBLE,
    BINARY, VARBINARY, VARCHAR, NCHAR, JSON, GEOMETRY, TIMESTAMP;

    /**
     * DESCRIBE 的类型文本，如 INT、INT UNSIGNED、VARCHAR(64)；未知类型为 NULL，不返回 null
     */
    public static TDengineDataType of(String typeName) {
        // The length part is cut off, and an UNSIGNED suffix becomes a U prefix: "int unsigned"
        // gives UINT and "VARCHAR(64)" gives VARCHAR; null, blank or unknown text such as
        // DECIMAL(10,2) gives NULL.
        String name = typeName == null ? "" : typeName.trim().toUpperCase().replaceAll("\\(.*", "");
        if (name.endsWith(" UNSIGNED")) {
            name = "U" + name.substring(0, name.length() - " UNSIGNED".length()).trim();
        }
        for (TDengineDataType type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return NULL;
    }
}
