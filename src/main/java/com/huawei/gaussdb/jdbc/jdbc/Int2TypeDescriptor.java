/*
 * Binds a built-in type to Java Short. toDatum coerces the input through ObjectConverter and wraps
 * the result in a ShortDatum, while deserializeStringToDatum parses decimal text.
 */
package com.huawei.gaussdb.jdbc.jdbc;

import com.huawei.gaussdb.jdbc.core.BaseConnection;

import java.sql.SQLException;

class Int2TypeDescriptor extends BuiltinTypeDescriptor {
    Int2TypeDescriptor(BaseConnection connection, TypeMetadata typeMetadata) throws SQLException {
        super(connection, typeMetadata);
    }

    @Override
    Class<?> getJavaObjAbstractClass() {
        return Short.class;
    }

    @Override
    ShortDatum toDatum(Object in) throws SQLException {
        Short s = ObjectConverter.doConvert(in, Short.class);
        return new ShortDatum(s);
    }

    @Override
    ShortDatum deserializeStringToDatum(String s) throws SQLException {
        // Short.parseShort throws NumberFormatException for null, non-numeric or out-of-range
        // text, such as "40000".
        return new ShortDatum(Short.parseShort(s));
    }
}
