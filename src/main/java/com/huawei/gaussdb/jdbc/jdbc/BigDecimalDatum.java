/*
 * Wraps a BigDecimal for the datum layer; its text form is BigDecimal.toString(), and a null value
 * serializes to null.
 */
package com.huawei.gaussdb.jdbc.jdbc;

import java.math.BigDecimal;

final class BigDecimalDatum extends SQLDatum {
    private final BigDecimal value;

    BigDecimalDatum(BigDecimal value) {
        this.value = value;
    }

    @Override
    BigDecimal toJavaObj() {
        return value;
    }

    @Override
    String serializeDatumToString() {
        return value == null ? null : value.toString();
    }
}
