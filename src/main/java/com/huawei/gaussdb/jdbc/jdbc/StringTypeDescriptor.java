/*
 * Describes a string-valued built-in type: objects passed in are converted to a String by
 * ObjectConverter before being wrapped in a StringDatum, while text read back is wrapped
 * unchanged.
 */
package com.huawei.gaussdb.jdbc.jdbc;

import com.huawei.gaussdb.jdbc.core.BaseConnection;

import java.sql.SQLException;

/**
 * Type descriptor for string types, converting values to and from {@link StringDatum}.
 */
class StringTypeDescriptor extends BuiltinTypeDescriptor {
    StringTypeDescriptor(BaseConnection connection, TypeMetadata typeMetadata) throws SQLException {
        super(connection, typeMetadata);
    }

    @Override
    Class<?> getJavaObjAbstractClass() {
        return String.class;
    }

    @Override
    SQLDatum toDatum(Object in) throws SQLException {
        String s = ObjectConverter.doConvert(in, String.class);
        return new StringDatum(s);
    }

    @Override
    SQLDatum deserializeStringToDatum(String s) {
        // No parsing is needed, since a string's text form is the string itself.
        return new StringDatum(s);
    }
}
