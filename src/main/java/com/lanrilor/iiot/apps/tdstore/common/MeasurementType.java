/*
 * Pairs each device-data super table name with the Java type name of the values written to it.
 */
package com.lanrilor.iiot.apps.tdstore.common;

/**
 * 设备数据超级表与其子表名前缀（写入时取值的 Java 类型名）
 */
public enum MeasurementType {
    STRING(TDStoreConstant.MEASUREMENT_STRING, "String"),
    BOOLEAN(TDStoreConstant.MEASUREMENT_BOOLEAN, "Boolean"),
    INT(TDStoreConstant.MEASUREMENT_INT, "Integer"),
    DOUBLE(TDStoreConstant.MEASUREMENT_DOUBLE, "Double");

    private final String l;
    private final String v;

    MeasurementType(String l, String v) {
        this.l = l;
        this.v = v;
    }

    public String getV() {
        return v;
    }

    /**
     * 按超级表名查找，未知表名返回 null
     */
    public static MeasurementType ofL(String l) {
        // The table name must match exactly; getV then gives the Java type name, e.g. the table
        // named by MEASUREMENT_INT gives INT and then "Integer".
        for (MeasurementType type : values()) {
            if (type.l.equals(l)) {
                return type;
            }
        }
        return null;
    }
}
