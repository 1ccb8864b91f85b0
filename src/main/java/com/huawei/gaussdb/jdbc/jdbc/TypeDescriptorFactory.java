package com.huawei.gaussdb.jdbc.jdbc;

import com.huawei.gaussdb.jdbc.core.BaseConnection;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * One factory per kind of user defined type; it supplies the SQL to find the type and builds the
 * descriptor from the result row.
 */
interface TypeDescriptorFactory {
    /**
     * Returns the prompt information of the type, for example, Array. It is mainly used in error prompt scenarios.
     * @return the tag.
     */
    String getTag();
    
    /**
     * Using TypeMetadata to build the type TypeDescriptor.
     * @param conn the connection.
     * @param tm the type metadata for build the descriptor
     * @return the descriptor.
     */
    AbstractTypeDescriptor createTypeDescByMetadata(BaseConnection conn, TypeMetadata tm) throws SQLException;

    /**
     * Returns a string of the sql statement of obtaining the type metadata info that corresponds to the type that
     * matches the schema name, package name, and type name.
     * @param conn Database link.
     * @param schemaName Schema name where the type is located.
     * @param packageName Package name where the type is located.
     * @return A string of SQL statements that can be queried based on the name of a type.
     */
    String getMetaDataSQLBySQLName(BaseConnection conn, String schemaName, String packageName) throws SQLException;

    /**
     * Using the metadata result set according to name to build the exact type of TypeDescriptor.
     */
    AbstractTypeDescriptor createDescriptorByNameMetadataQuery(BaseConnection conn, String typeName, ResultSet rs)
        throws SQLException;

    /**
     * Returns SQL with a single parameter, the type oid, bound at position 1.
     */
    String getMetaDataSQLByTypeOid(BaseConnection conn) throws SQLException;
    /**
     * Using the metadata result set according to OID to build the exact type of TypeDescriptor.
     */
    AbstractTypeDescriptor createDescriptorByOidMetadataQuery(BaseConnection conn, int typeOid, ResultSet rs) throws SQLException;
}
