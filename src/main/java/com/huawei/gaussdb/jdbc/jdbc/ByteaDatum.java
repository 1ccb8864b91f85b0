/*
 * Wraps a byte array and serializes it as "\x" followed by hex text from
 * PgPreparedStatement.bytesArrayToHexString.
 */
package com.huawei.gaussdb.jdbc.jdbc;

import java.sql.SQLException;

class ByteaDatum extends SQLDatum {
    private final byte[] value;

    ByteaDatum(byte[] value) {
        this.value = value;
    }

    @Override
    byte[] toJavaObj() {
        return value;
    }

    @Override
    String serializeDatumToString() throws SQLException {
        // An empty array serializes to null, just as a null array does, so both give the same text
        // result.
        if (value == null || value.length <= 0) {
            return null;
        }
        return "\\x" + PgPreparedStatement.bytesArrayToHexString(value);
    }
}
