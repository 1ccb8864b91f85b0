package com.huawei.gaussdb.jdbc.jdbc.dataaccessor;

import java.math.BigInteger;
import java.sql.ResultSet;
import java.sql.SQLException;

public class BigIntegerAccessor implements Accessor {
    @Override
    public Object get(ResultSet rs, int columnIndex) throws SQLException {
        // getLong returns 0 for SQL NULL, so wasNull tells a NULL apart from a real zero.
        long longVal = rs.getLong(columnIndex);
        if (rs.wasNull()) {
            return null;
        }
        return BigInteger.valueOf(longVal);
    }
}
