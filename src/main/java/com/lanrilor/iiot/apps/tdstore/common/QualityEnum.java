/*
 * Data quality as text and as number, with a map from text to number.
 */
package com.lanrilor.iiot.apps.tdstore.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 数据质量：文本值与数值（queries filter qs='good' or qs='1'）
 */
public enum QualityEnum {
    Good("good", 1),
    Unknown("unknown", 0);

    private final String v;
    private final Integer v1;

    QualityEnum(String v, Integer v1) {
        this.v = v;
        this.v1 = v1;
    }

    public Integer getV1() {
        return v1;
    }

    /**
     * 文本值 -> 数值
     */
    public static Map<String, Integer> toStr2IntMap() {
        // A new map is built on every call in declaration order, {good=1, unknown=0}, so a caller
        // may change it without affecting other callers.
        Map<String, Integer> map = new LinkedHashMap<>();
        for (QualityEnum quality : values()) {
            map.put(quality.v, quality.v1);
        }
        return map;
    }
}
