/*
 * Binds a built-in type to Java BigDecimal. toDatum coerces the input through ObjectConverter into
 * a BigDecimalDatum, while deserializeStringToDatum parses the text form.
 */
package com.huawei.gaussdb.jdbc.jdbc;

import com.huawei.gaussdb.jdbc.core.BaseConnection;

import java.math.BigDecimal;
import java.sql.SQLException;

class NumericTypeDescriptor extends BuiltinTypeDescriptor {
    NumericTypeDescriptor(BaseConnection connection, TypeMetadata typeMetadata) throws SQLException {
        super(connection, typeMetadata);
    }

    @Override
    Class<?> getJavaObjAbstractClass() {
        return BigDecimal.class;
    }

    @Override
    SQLDatum toDatum(Object in) throws SQLException {
        BigDecimal bigDecimal = ObjectConverter.doConvert(in, BigDecimal.class);
        return new BigDecimalDatum(bigDecimal);
    }

    @Override
    SQLDatum deserializeStringToDatum(String s) {
        // new BigDecimal keeps the scale of the text, so "1.50" stays 1.50 with scale 2. Exponent
        // forms such as "1E3" are accepted, and null text throws NullPointerException.
        return new BigDecimalDatum(new BigDecimal(s));
    }
}
