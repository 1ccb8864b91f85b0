/*
 * Reads a column as a java.sql.Array, leaving SQL NULL handling to the ResultSet.
 */
package com.huawei.gaussdb.jdbc.jdbc.dataaccessor;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ArrayAccessor implements Accessor {
    @Override
    public Object get(ResultSet rs, int columnIndex) throws SQLException {
        return rs.getArray(columnIndex);
    }
}
