package com.huawei.gaussdb.jdbc.jdbc;

/**
 * Wraps a Float; it serializes with Float.toString, so for example 1.5f gives "1.5", and null
 * gives null.
 */
class FloatDatum extends SQLDatum {
    private final Float value;

    FloatDatum(Float value) {
        this.value = value;
    }

    @Override
    Float toJavaObj() {
        return value;
    }

    @Override
    String serializeDatumToString() {
        return value == null ? null : value.toString();
    }
}
