package com.huawei.gaussdb.jdbc.jdbc;

import com.huawei.gaussdb.jdbc.core.BaseConnection;

import java.sql.SQLException;

/**
 * Maps the four-byte float type to java.lang.Float, building FloatDatum values both from converted
 * Java input and from server text.
 */
class Float4TypeDescriptor extends BuiltinTypeDescriptor {
    Float4TypeDescriptor(BaseConnection conn, TypeMetadata typeMetadata) throws SQLException {
        super(conn, typeMetadata);
    }

    @Override
    Class<?> getJavaObjAbstractClass() {
        return Float.class;
    }

    @Override
    SQLDatum toDatum(Object in) throws SQLException {
        Float f = ObjectConverter.doConvert(in, Float.class);
        return new FloatDatum(f);
    }

    @Override
    SQLDatum deserializeStringToDatum(String s) {
        // Float.valueOf accepts "NaN" and "Infinity"; text that is not a number throws
        // NumberFormatException, which is not an SQLException.
        float f = Float.valueOf(s);
        return new FloatDatum(f);
    }
}
