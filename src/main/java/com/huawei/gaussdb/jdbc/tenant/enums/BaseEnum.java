/*
 * Key and value that an enum constant contributes to the lookup map built by EnumUtil.enumToMap.
 */
package com.huawei.gaussdb.jdbc.tenant.enums;

public interface BaseEnum<K, V> {
    K getMapKey();

    V getMapVal();
}
