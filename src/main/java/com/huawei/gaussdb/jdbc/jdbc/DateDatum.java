/*
 * Wraps a java.sql.Date and keeps the connection, whose TimestampUtils formats the value as date
 * text.
 */
package com.huawei.gaussdb.jdbc.jdbc;

import com.huawei.gaussdb.jdbc.core.BaseConnection;

import java.sql.Date;

final class DateDatum extends SQLDatum {
    private final Date value;
    private final BaseConnection conn;

    DateDatum(Date value, BaseConnection conn) {
        this.value = value;
        this.conn = conn;
    }

    @Override
    Date toJavaObj() {
        return value;
    }

    @Override
    String serializeDatumToString() {
        // Passes no Calendar and true for the last argument; a null date gives null without
        // touching the connection.
        return value == null ? null : conn.getTimestampUtils().toString(null, value, true);
    }
}
