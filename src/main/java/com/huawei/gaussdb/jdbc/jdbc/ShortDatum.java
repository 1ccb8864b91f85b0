/*
 * Wraps a possibly null Short as a datum, returned as is and serialized with toString, or as null.
 */
package com.huawei.gaussdb.jdbc.jdbc;

class ShortDatum extends SQLDatum {
    private final Short value;

    ShortDatum(Short value) {
        this.value = value;
    }

    @Override
    Short toJavaObj() {
        return value;
    }

    @Override
    String serializeDatumToString() {
        return value == null ? null : value.toString();
    }
}
