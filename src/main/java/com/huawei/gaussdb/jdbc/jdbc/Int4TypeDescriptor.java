/*
 * Binds a built-in type to Java Integer. toDatum coerces the input through ObjectConverter into an
 * IntegerDatum, while deserializeStringToDatum parses decimal text.
 */
package com.huawei.gaussdb.jdbc.jdbc;

import com.huawei.gaussdb.jdbc.core.BaseConnection;

import java.sql.SQLException;

class Int4TypeDescriptor extends BuiltinTypeDescriptor {
    Int4TypeDescriptor(BaseConnection connection, TypeMetadata typeMetadata) throws SQLException {
        super(connection, typeMetadata);
    }

    @Override
    Class<?> getJavaObjAbstractClass() {
        return Integer.class;
    }

    @Override
    IntegerDatum toDatum(Object in) throws SQLException {
        Integer s = ObjectConverter.doConvert(in, Integer.class);
        return new IntegerDatum(s);
    }

    @Override
    IntegerDatum deserializeStringToDatum(String s) {
        // Integer.valueOf throws NumberFormatException for null or non-numeric text, or for text
        // outside the int range such as "3000000000".
        return new IntegerDatum(Integer.valueOf(s));
    }
}
