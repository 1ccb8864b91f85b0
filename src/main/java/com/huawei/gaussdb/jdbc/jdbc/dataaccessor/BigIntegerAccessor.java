package com.huawei.gaussdb.jdbc.jdbc.dataaccessor;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.ResultSet;
import java.sql.SQLException;

public class BigIntegerAccessor implements Accessor {
    @Override
    public Object get(ResultSet rs, int columnIndex) throws SQLException {
        // getBigDecimal reads the full value without long limits; wasNull tells a SQL NULL apart.
        BigDecimal decimalVal = rs.getBigDecimal(columnIndex);
        if (rs.wasNull() || decimalVal == null) {
            return null;
        }
        return decimalVal.toBigInteger();
    }
}
