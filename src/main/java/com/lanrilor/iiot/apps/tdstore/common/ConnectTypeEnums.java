/*
 * The three connection kinds a store configuration names, each with its stored text value.
 */
package com.lanrilor.iiot.apps.tdstore.common;

/**
 * 数据库连接方式
 */
public enum ConnectTypeEnums {
    IP("ip"),
    JDBC("jdbc"),
    HTTP("http");

    private final String v;

    ConnectTypeEnums(String v) {
        this.v = v;
    }

    public String getV() {
        return v;
    }

    /**
     * 按值查找，未知值返回 null
     */
    public static ConnectTypeEnums of(String v) {
        // The match is exact and case-sensitive: "ip" gives IP, while "IP" or null gives null.
        for (ConnectTypeEnums type : values()) {
            if (type.v.equals(v)) {
                return type;
            }
        }
        return null;
    }
}
