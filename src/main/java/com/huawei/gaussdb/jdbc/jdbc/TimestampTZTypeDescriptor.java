/*
 * Maps a timestamp-with-time-zone type to java.sql.Timestamp, and both conversions create a
 * TimestampDatum whose time-zone flag is true.
 */
package com.huawei.gaussdb.jdbc.jdbc;

import com.huawei.gaussdb.jdbc.core.BaseConnection;

import java.sql.SQLException;
import java.sql.Timestamp;

class TimestampTZTypeDescriptor extends BuiltinTypeDescriptor {
    TimestampTZTypeDescriptor(BaseConnection conn, TypeMetadata typeMetadata) throws SQLException {
        super(conn, typeMetadata);
    }

    @Override
    Class<?> getJavaObjAbstractClass() {
        return Timestamp.class;
    }

    @Override
    SQLDatum toDatum(Object in) throws SQLException {
        BaseConnection conn = getConn();
        // Any accepted input object is converted to Timestamp by ObjectConverter with this
        // connection before it is wrapped.
        Timestamp v = ObjectConverter.doConvert(in, Timestamp.class, conn);
        return new TimestampDatum(v, conn, true);
    }

    @Override
    SQLDatum deserializeStringToDatum(String s) throws SQLException {
        BaseConnection conn = getConn();
        // Server text is parsed by the connection's timestamp utilities, and the true flag is kept
        // for later serialization.
        Timestamp v = conn.getTimestampUtils().toTimestamp(null, s);
        return new TimestampDatum(v, conn, true);
    }
}
