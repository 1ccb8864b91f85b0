/*
 * Binds a built-in type to Java Long. toDatum coerces the input through ObjectConverter into a
 * LongDatum, while deserializeStringToDatum parses decimal text.
 */
package com.huawei.gaussdb.jdbc.jdbc;

import com.huawei.gaussdb.jdbc.core.BaseConnection;

import java.sql.SQLException;

class Int8TypeDescriptor extends BuiltinTypeDescriptor {
    Int8TypeDescriptor(BaseConnection connection, TypeMetadata typeMetadata) throws SQLException {
        super(connection, typeMetadata);
    }

    @Override
    Class<?> getJavaObjAbstractClass() {
        return Long.class;
    }

    @Override
    SQLDatum toDatum(Object in) throws SQLException {
        Long s = ObjectConverter.doConvert(in, Long.class);
        return new LongDatum(s);
    }

    @Override
    SQLDatum deserializeStringToDatum(String s) {
        // Long.valueOf accepts an optional sign, so "-42" gives -42. Text beyond the 64-bit range
        // throws NumberFormatException.
        return new LongDatum(Long.valueOf(s));
    }
}
