/*
 * Maps a time-with-time-zone type to java.sql.Time, and every TimeDatum it creates carries a true
 * time-zone flag.
 */
package com.huawei.gaussdb.jdbc.jdbc;

import com.huawei.gaussdb.jdbc.core.BaseConnection;

import java.sql.SQLException;
import java.sql.Time;

class TimeTZTypeDescriptor extends BuiltinTypeDescriptor {
    TimeTZTypeDescriptor(BaseConnection conn, TypeMetadata typeMetadata) throws SQLException {
        super(conn, typeMetadata);
    }

    @Override
    Class<?> getJavaObjAbstractClass() {
        return Time.class;
    }

    @Override
    TimeDatum toDatum(Object in) throws SQLException {
        // Any accepted input object is converted to Time by ObjectConverter, using this
        // connection, before it is wrapped.
        Time v = ObjectConverter.doConvert(in, Time.class, getConn());
        return new TimeDatum(v, getConn(), true);
    }

    @Override
    TimeDatum deserializeStringToDatum(String in) throws SQLException {
        // Server text is parsed into Time by the connection's timestamp utilities.
        Time v = getConn().getTimestampUtils().toTime(null, in);
        return new TimeDatum(v, getConn(), true);
    }
}
