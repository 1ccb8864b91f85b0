/*
 * Reads a byte column and checks wasNull right after, so a SQL NULL yields null, not 0.
 */
package com.huawei.gaussdb.jdbc.jdbc.dataaccessor;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ByteAccessor implements Accessor {
    @Override
    public Object get(ResultSet rs, int columnIndex) throws SQLException {
        byte byteVal = rs.getByte(columnIndex);
        if (rs.wasNull()) {
            return null;
        }
        return byteVal;
    }
}
