/*
 * Wraps an optional Long and serializes it as decimal text, so 12 becomes "12". A null value gives
 * null.
 */
package com.huawei.gaussdb.jdbc.jdbc;

class LongDatum extends SQLDatum {
    private final Long value;

    LongDatum(Long value) {
        this.value = value;
    }

    @Override
    Long toJavaObj() {
        return value;
    }

    @Override
    String serializeDatumToString() {
        return value == null ? null : value.toString();
    }
}
