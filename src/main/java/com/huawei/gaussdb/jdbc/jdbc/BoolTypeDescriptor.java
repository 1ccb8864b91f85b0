/*
 * Maps the database boolean type to java.lang.Boolean, reading both Java objects and server text
 * through BooleanTypeUtil.castToBoolean.
 */
package com.huawei.gaussdb.jdbc.jdbc;

import com.huawei.gaussdb.jdbc.core.BaseConnection;

import java.sql.SQLException;

class BoolTypeDescriptor extends BuiltinTypeDescriptor {
    BoolTypeDescriptor(BaseConnection connection, TypeMetadata typeMetadata) throws SQLException {
        super(connection, typeMetadata);
    }

    @Override
    Class<?> getJavaObjAbstractClass() {
        return Boolean.class;
    }

    @Override
    BoolDatum toDatum(Object in) throws SQLException {
        // castToBoolean returns a primitive, so every BoolDatum built here holds a non-null value.
        boolean b = BooleanTypeUtil.castToBoolean(in);
        return new BoolDatum(b);
    }

    @Override
    BoolDatum deserializeStringToDatum(String s) throws SQLException {
        boolean b = BooleanTypeUtil.castToBoolean(s);
        return new BoolDatum(b);
    }
}
