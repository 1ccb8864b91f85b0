/*
 * Maps the database date type to java.sql.Date, using the descriptor's connection both to convert
 * Java input and to parse server text.
 */
package com.huawei.gaussdb.jdbc.jdbc;

import com.huawei.gaussdb.jdbc.core.BaseConnection;

import java.sql.Date;
import java.sql.SQLException;

class DateTypeDescriptor extends BuiltinTypeDescriptor {
    DateTypeDescriptor(BaseConnection connection, TypeMetadata typeMetadata) throws SQLException {
        super(connection, typeMetadata);
    }

    @Override
    Class<?> getJavaObjAbstractClass() {
        return Date.class;
    }

    @Override
    SQLDatum toDatum(Object in) throws SQLException {
        BaseConnection conn = getConn();
        // This conversion takes the connection, unlike the numeric ones, so date handling can
        // follow that connection's settings.
        Date date = ObjectConverter.doConvert(in, Date.class, conn);
        return new DateDatum(date, conn);
    }

    @Override
    SQLDatum deserializeStringToDatum(String s) throws SQLException {
        BaseConnection conn = getConn();
        // Parses with no Calendar; each datum made here carries the connection for serializing
        // later.
        Date date = conn.getTimestampUtils().toDate(null, s);
        return new DateDatum(date, conn);
    }
}
