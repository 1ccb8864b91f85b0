/*
 * Wraps a java.sql.Timestamp value and a with-time-zone flag, and passes both to the connection's
 * timestamp utilities to produce its text form.
 */
package com.huawei.gaussdb.jdbc.jdbc;

import com.huawei.gaussdb.jdbc.core.BaseConnection;

import java.sql.SQLException;
import java.sql.Timestamp;

class TimestampDatum extends SQLDatum {
    private final Timestamp value;
    private final BaseConnection conn;
    private final boolean withTimeZone;

    TimestampDatum(Timestamp value, BaseConnection conn, boolean withTimeZone) {
        this.value = value;
        this.conn = conn;
        this.withTimeZone = withTimeZone;
    }

    @Override
    Timestamp toJavaObj() {
        return value;
    }

    @Override
    String serializeDatumToString() throws SQLException {
        // A null timestamp serializes to null text without using the connection.
        if (value == null) {
            return null;
        }
        return conn.getTimestampUtils().toString(null, value, withTimeZone);
    }
}
