/*
 * Holds an optional Integer and serializes it as decimal text. A null value gives null rather than
 * the text "null".
 */
package com.huawei.gaussdb.jdbc.jdbc;

class IntegerDatum extends SQLDatum {
    private final Integer value;

    IntegerDatum(Integer value) {
        this.value = value;
    }

    @Override
    Integer toJavaObj() {
        return value;
    }

    @Override
    String serializeDatumToString() {
        return value == null ? null : value.toString();
    }
}
