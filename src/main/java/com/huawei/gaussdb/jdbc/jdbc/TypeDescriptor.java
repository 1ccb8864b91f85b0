package com.huawei.gaussdb.jdbc.jdbc;

import java.sql.SQLException;

/**
 * Type definition of a SQL data type.
 */
public interface TypeDescriptor {
    /**
     * Returns a string containing the full name of this type in the schema.
     *
     * @return a string.
     * @throws SQLException Thrown if the SQL error occurs.
     */
    String getSQLTypeName() throws SQLException;

    /**
     * Returns the JDBC type, as in Types, of the associated object type.
     *
     * @return The JDBC type of the attribute.
     * @throws SQLException if something goes wrong.
     */
    int getSQLType() throws SQLException;
}
