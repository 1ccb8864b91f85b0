/*
 * Wraps a java.sql.Time value and a with-time-zone flag, and hands both to the connection's
 * timestamp utilities when it is serialized to text.
 */
package com.huawei.gaussdb.jdbc.jdbc;

import com.huawei.gaussdb.jdbc.core.BaseConnection;

import java.sql.SQLException;
import java.sql.Time;

class TimeDatum extends SQLDatum {
    private final Time value;
    private final BaseConnection conn;
    private final boolean withTimeZone;

    TimeDatum(Time value, BaseConnection conn, boolean withTimeZone) {
        this.value = value;
        this.conn = conn;
        this.withTimeZone = withTimeZone;
    }

    @Override
    Time toJavaObj() {
        return value;
    }

    @Override
    String serializeDatumToString() throws SQLException {
        // A null value gives null text and never touches the connection.
        if (value == null) {
            return null;
        }
        return conn.getTimestampUtils().toString(null, value, withTimeZone);
    }
}
