package com.huawei.gaussdb.jdbc.jdbc;

import com.huawei.gaussdb.jdbc.core.BaseConnection;

import java.sql.SQLException;

/**
 * Maps the eight-byte float type to java.lang.Double, building DoubleDatum values both from
 * converted Java input and from server text.
 */
class Float8TypeDescriptor extends BuiltinTypeDescriptor {
    Float8TypeDescriptor(BaseConnection connection, TypeMetadata typeMetadata) throws SQLException {
        super(connection, typeMetadata);
    }

    @Override
    Class<?> getJavaObjAbstractClass() {
        return Double.class;
    }

    @Override
    SQLDatum toDatum(Object in) throws SQLException {
        Double d = ObjectConverter.doConvert(in, Double.class);
        return new DoubleDatum(d);
    }

    @Override
    SQLDatum deserializeStringToDatum(String s) {
        // Double.valueOf accepts "NaN" and "Infinity"; text that is not a number throws
        // NumberFormatException, which is not an SQLException.
        double d = Double.valueOf(s);
        return new DoubleDatum(d);
    }
}
