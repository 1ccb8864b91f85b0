package com.huawei.gaussdb.jdbc.jdbc;

/**
 * Wraps a Double; it serializes with Double.toString, so NaN and infinities come out as "NaN" and
 * "Infinity", and null gives null.
 */
class DoubleDatum extends SQLDatum {
    private final Double value;

    DoubleDatum(Double value) {
        this.value = value;
    }

    @Override
    Double toJavaObj() {
        return value;
    }

    @Override
    String serializeDatumToString() {
        return value == null ? null : value.toString();
    }
}
