/*
 * Reads a float column and checks wasNull, so a SQL NULL yields null rather than 0.0f.
 */
package com.huawei.gaussdb.jdbc.jdbc.dataaccessor;

import java.sql.ResultSet;
import java.sql.SQLException;

public class FloatAccessor implements Accessor {
    @Override
    public Object get(ResultSet rs, int columnIndex) throws SQLException {
        float floatVal = rs.getFloat(columnIndex);
        if (rs.wasNull()) {
            return null;
        }
        return floatVal;
    }
}
