/*
 * Base for descriptors of built-in types: it resolves the JDBC SQL type once from the type oid,
 * and it reports the single type name as the SQL type name.
 */
package com.huawei.gaussdb.jdbc.jdbc;

import com.huawei.gaussdb.jdbc.core.BaseConnection;

import java.sql.SQLException;

abstract class BuiltinTypeDescriptor extends AbstractTypeDescriptor {
    private final int sqlType;

    BuiltinTypeDescriptor(BaseConnection conn, TypeMetadata typeMetadata) throws SQLException {
        super(conn, typeMetadata);
        // The connection's type info maps the oid once at construction; getSQLType then returns
        // this cached value.
        this.sqlType = conn.getTypeInfo().getSQLType(typeMetadata.getTypeOid());
    }

    @Override
    public int getSQLType() throws SQLException {
        return sqlType;
    }

    @Override
    public String getSQLTypeName() throws SQLException {
        return getSingleTypeName();
    }

}
