/*
 * Maps the database clob type to java.sql.Clob, converting Java input through ObjectConverter and
 * placing server text straight into a new PGClob.
 */
package com.huawei.gaussdb.jdbc.jdbc;

import com.huawei.gaussdb.jdbc.core.BaseConnection;
import com.huawei.gaussdb.jdbc.core.types.PGClob;

import java.sql.Clob;
import java.sql.SQLException;

class ClobTypeDescriptor extends BuiltinTypeDescriptor {
    ClobTypeDescriptor(BaseConnection connection, TypeMetadata typeMetadata) throws SQLException {
        super(connection, typeMetadata);
    }

    @Override
    Class<?> getJavaObjAbstractClass() {
        return Clob.class;
    }

    @Override
    SQLDatum toDatum(Object in) throws SQLException {
        PGClob clob = ObjectConverter.doConvert(in, PGClob.class);
        return new ClobDatum(clob);
    }

    @Override
    SQLDatum deserializeStringToDatum(String s) throws SQLException {
        PGClob clob = new PGClob();
        // The text is stored unchanged starting at position 1, the first character in JDBC's
        // 1-based clob positions, so an empty string gives an empty clob.
        clob.setString(1, s);
        return new ClobDatum(clob);
    }
}
