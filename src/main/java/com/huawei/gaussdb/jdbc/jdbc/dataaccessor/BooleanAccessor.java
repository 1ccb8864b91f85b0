/*
 * Reads a boolean column and checks wasNull, so a SQL NULL returns null instead of false.
 */
package com.huawei.gaussdb.jdbc.jdbc.dataaccessor;

import java.sql.ResultSet;
import java.sql.SQLException;

public class BooleanAccessor implements Accessor {
    @Override
    public Object get(ResultSet rs, int columnIndex) throws SQLException {
        boolean booleanVal = rs.getBoolean(columnIndex);
        if (rs.wasNull()) {
            return null;
        }
        return booleanVal;
    }
}
