/*
 * Supplies the struct-specific parts of type descriptor resolution: catalog queries by SQL name
 * and by type oid, and the mapping from a positioned result row to StructTypeMetadata and then to
 * a StructDescriptor. Both queries join pg_type to pg_class through typrelid, so only types backed
 * by a relation match. A single shared instance is used.
 */
package com.huawei.gaussdb.jdbc.jdbc;

import com.huawei.gaussdb.jdbc.core.BaseConnection;

import java.sql.ResultSet;
import java.sql.SQLException;

final class StructDescriptorFactory implements TypeDescriptorFactory {
    static final TypeDescriptorFactory INSTANCE = new StructDescriptorFactory();

    private StructDescriptorFactory() {
    }

    @Override
    public String getTag() {
        // The tag is the simple class name, "StructDescriptor".
        return StructDescriptor.class.getSimpleName();
    }

    @Override
    public StructDescriptor createTypeDescByMetadata(BaseConnection conn, TypeMetadata typeMetadata) {
        if (typeMetadata instanceof StructTypeMetadata) {
            return new StructDescriptor(conn, (StructTypeMetadata) typeMetadata);
        }
        // Any other metadata kind yields null rather than an exception.
        return null;
    }

    @Override
    public String getMetaDataSQLBySQLName(BaseConnection conn, String schemaName, String packageName) {
        // Columns: 1 type oid, 2 typname, 3 typtype, 4 typcategory, 5 typdelim, 6 namespace oid, 7
        // nspname, 8 package oid, 9 package name, 10 relation oid, 11 relkind.
        String metaDataSQL = "select t.oid, t.typname, t.typtype, t.typcategory, t.typdelim, ns.oid, ns.nspname";
        if (packageName == null) {
            // Without a package, the constants 0 and null keep columns 8 and 9 in place.
            metaDataSQL = metaDataSQL + ", 0, null, c.oid, c.relkind";
        } else {
            metaDataSQL = metaDataSQL + ", pkg.oid, pkg.pkgname, c.oid, c.relkind";
        }
        metaDataSQL = metaDataSQL + "\n"
            + "from pg_catalog.pg_type t join pg_catalog.pg_class c on t.typrelid = c.oid\n"
            + "join pg_catalog.pg_namespace ns on t.typnamespace = ns.oid";
        if (packageName == null) {
            metaDataSQL = metaDataSQL + "\n"
                + "where t.typname = ? and t.typtype = 'c'";
        } else {
            // A package type's typname is the package oid, a dot and the type name, so package oid
            // 16400 with name rec matches typname 16400.rec. Parameters bind as the type name,
            // then the package name, then the schema name when one is given.
            metaDataSQL = metaDataSQL + " join pg_catalog.gs_package pkg on t.typnamespace = pkg.pkgnamespace\n"
                + "where t.typname = pkg.oid || '.' || ? and t.typtype = 'c' and pkg.pkgname = ?";
        }
        if (schemaName == null) {
            // A null schema limits the match to the session's current schema and adds no
            // parameter.
            metaDataSQL = metaDataSQL + " and ns.nspname = pg_catalog.current_schema()";
        } else {
            metaDataSQL = metaDataSQL + " and ns.nspname = ?";
        }
        return metaDataSQL;
    }

    @Override
    public StructDescriptor createDescriptorByNameMetadataQuery(BaseConnection conn, String typeName, ResultSet rs)
        throws SQLException {
        // In the case of correct struct type name, the result set has only one row.
        int relOid = rs.getInt(10);
        String relKind = rs.getString(11);
        TypeMetadata typeMetadata = StructTypeMetadata.builder(relOid, relKind)
                .typeName(typeName)
                .typeOid(rs.getInt(1))
                .internalTypeName(rs.getString(2))
                .typeType(rs.getString(3))
                .typeCategory(rs.getString(4))
                .typeDelim(rs.getString(5))
                .schemaOid(rs.getInt(6))
                .schemaName(rs.getString(7))
                .packageOid(rs.getInt(8))
                .packageName(rs.getString(9))
                .build(conn);
        return createTypeDescByMetadata(conn, typeMetadata);
    }

    @Override
    public String getMetaDataSQLByTypeOid(BaseConnection conn) {
        // Columns: 1 typname, 2 typtype, 3 typcategory, 4 typdelim, 5 namespace oid, 6 nspname, 7
        // relation oid, 8 relkind; there are no package columns.
        return "select t.typname, t.typtype, t.typcategory, t.typdelim, ns.oid, ns.nspname, c.oid, c.relkind "
            + "from pg_catalog.pg_type t join pg_catalog.pg_class c on t.typrelid = c.oid "
            + "join pg_catalog.pg_namespace ns on ns.oid = t.typnamespace "
            + " where t.oid = ?";
    }

    @Override
    public StructDescriptor createDescriptorByOidMetadataQuery(BaseConnection conn, int typeOid, ResultSet rs)
        throws SQLException {
        // In the case of correct struct type oid, the result set has only one row.
        int relOid = rs.getInt(7);
        String relKind = rs.getString(8);
        // The oid comes from the argument, and no caller type name or package fields are set on
        // this path.
        TypeMetadata typeMetadata = StructTypeMetadata.builder(relOid, relKind)
                .typeOid(typeOid)
                .internalTypeName(rs.getString(1))
                .typeType(rs.getString(2))
                .typeCategory(rs.getString(3))
                .typeDelim(rs.getString(4))
                .schemaOid(rs.getInt(5))
                .schemaName(rs.getString(6))
                .build(conn);
        return createTypeDescByMetadata(conn, typeMetadata);
    }
}
