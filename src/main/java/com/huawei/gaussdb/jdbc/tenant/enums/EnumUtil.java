/*
 * Turns an enum class into a HashMap of its constants, keyed by each constant's getMapKey and
 * valued by its getMapVal, for the static lookup tables of the tenant enums.
 */
package com.huawei.gaussdb.jdbc.tenant.enums;

import java.util.HashMap;
import java.util.Map;

public class EnumUtil {
    protected static <K, V> Map<K, V> enumToMap(Class<? extends BaseEnum<K, V>> clazz) {
        // A non-enum class has no constants to enumerate, so it is rejected up front.
        if (!clazz.isEnum()) {
            throw new UnsupportedOperationException(clazz.getName() + " is not enum class.");
        }
        Map<K, V> enumMap = new HashMap<K, V>();
        BaseEnum<K, V>[] baseEnums = clazz.getEnumConstants();
        for (BaseEnum<K, V> baseEnum : baseEnums) {
            // If two constants share a key, the later one in declaration order overwrites the
            // earlier.
            enumMap.put(baseEnum.getMapKey(), baseEnum.getMapVal());
        }
        return enumMap;
    }
}
