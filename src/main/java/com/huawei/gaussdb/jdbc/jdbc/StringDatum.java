/*
 * Wraps a possibly null String as a datum; both the Java object and the serialized text are that
 * same value.
 */
package com.huawei.gaussdb.jdbc.jdbc;

class StringDatum extends SQLDatum {
    private final String value;

    StringDatum(String value) {
        this.value = value;
    }

    @Override
    String toJavaObj() {
        return value;
    }

    @Override
    String serializeDatumToString() {
        return value;
    }
}
