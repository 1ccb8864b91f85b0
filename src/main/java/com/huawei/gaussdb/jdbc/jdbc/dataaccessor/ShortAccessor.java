/*
 * Reads a short column and checks wasNull, so a SQL NULL gives null rather than 0.
 */
package com.huawei.gaussdb.jdbc.jdbc.dataaccessor;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ShortAccessor implements Accessor {
    @Override
    public Object get(ResultSet rs, int columnIndex) throws SQLException {
        short shortVal = rs.getShort(columnIndex);
        if (rs.wasNull()) {
            return null;
        }
        return shortVal;
    }
}
