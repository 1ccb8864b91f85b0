package com.huawei.gaussdb.jdbc;

import com.huawei.gaussdb.jdbc.core.BaseConnection;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * The interface of Gauss extensions that provide additional information
 * about the query (e.g., column format).
 *
 */
public interface PGResultSetMetaData extends ResultSetMetaData {

    /**
     * Returns the underlying column name for a column label.
     *
     * @param column the first column is 1, the second is 2, ...
     * @return column name if it is a real one, empty string in case of computed column
     * @throws SQLException if something goes wrong
     */
    String getBaseColumnName(int column) throws SQLException;

    /**
     * Returns the underlying table name for a column label.
     *
     * @param column the first column is 1, the second is 2, ...
     * @return table name if it is a real one, empty string in case of computed column
     * @throws SQLException if something goes wrong
     */
    String getBaseTableName(int column) throws SQLException;

    /**
     * Returns the underlying schema name for a column label.
     *
     * @param column the first column is 1, the second is 2, ...
     * @return schema name if it is a real one, empty string in case of computed column
     * @throws SQLException if something goes wrong
     */
    String getBaseSchemaName(int column) throws SQLException;

    /**
     * Returns the underlying format code for a column.
     *
     * @param column the first column is 1, the second is 2, ..
     * @return format code, 0 for text or 1 for binary format
     * @throws SQLException if something goes wrong
     */
    int getFormat(int column) throws SQLException;

    /**
     * getConnection.
     *
     * @return connection, used for oracle compatible
     */
    BaseConnection getConnection();
}
