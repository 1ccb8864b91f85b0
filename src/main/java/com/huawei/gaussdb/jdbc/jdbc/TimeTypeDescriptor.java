/*
 * Maps a time-without-time-zone type to java.sql.Time, like the time-zone variant except that each
 * TimeDatum it creates carries a false flag.
 */
package com.huawei.gaussdb.jdbc.jdbc;

import com.huawei.gaussdb.jdbc.core.BaseConnection;

import java.sql.SQLException;
import java.sql.Time;

class TimeTypeDescriptor extends BuiltinTypeDescriptor {
    TimeTypeDescriptor(BaseConnection conn, TypeMetadata typeMetadata) throws SQLException {
        super(conn, typeMetadata);
    }

    @Override
    Class<?> getJavaObjAbstractClass() {
        return Time.class;
    }

    @Override
    SQLDatum toDatum(Object in) throws SQLException {
        // The input is converted to Time by ObjectConverter with this connection.
        Time v = ObjectConverter.doConvert(in, Time.class, getConn());
        return new TimeDatum(v, getConn(), false);
    }

    @Override
    SQLDatum deserializeStringToDatum(String in) throws SQLException {
        // Parses server text through the connection's timestamp utilities, and the false flag
        // travels with the datum into serialization.
        Time v = getConn().getTimestampUtils().toTime(null, in);
        return new TimeDatum(v, getConn(), false);
    }
}
