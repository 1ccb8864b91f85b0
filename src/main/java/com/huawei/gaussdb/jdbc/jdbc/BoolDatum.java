/*
 * Wraps a Boolean; it serializes as "true" or "false", or as null when the value is null.
 */
package com.huawei.gaussdb.jdbc.jdbc;

final class BoolDatum extends SQLDatum {
    private final Boolean value;

    BoolDatum(Boolean value) {
        this.value = value;
    }

    @Override
    Boolean toJavaObj() {
        return value;
    }

    @Override
    String serializeDatumToString() {
        return value == null ? null : value.toString();
    }
}
