/*
 * Builds array type descriptors from catalog rows, either by name or by OID. For a name lookup,
 * the caller runs the SQL from getMetaDataSQLBySQLName, then passes the current row to
 * createDescriptorByNameMetadataQuery. For an OID lookup, the pair is getMetaDataSQLByTypeOid and
 * createDescriptorByOidMetadataQuery. Both SQL builders check the query executor's working version
 * number to decide how the element type modifier column is produced. Both parsers read the
 * ResultSet's current row, pack it into ArrayTypeMetaData and pass it to createTypeDescByMetadata.
 * The factory holds no state and is used through one shared instance.
 */
package com.huawei.gaussdb.jdbc.jdbc;

import com.huawei.gaussdb.jdbc.core.BaseConnection;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Factory singleton that creates {@link ArrayDescriptor} instances from type metadata.
 *
 * <p>Builds metadata SQL queries by type name or OID, parses result rows into {@link
 * ArrayTypeMetaData}, and delegates to {@link ArrayDescriptor} constructors. Also provides the
 * type tag for array type entries.</p>
 *
 */
final class ArrayDescriptorFactory implements TypeDescriptorFactory {
    /**
     * The only instance, because the constructor is private.
     */
    static final TypeDescriptorFactory INSTANCE = new ArrayDescriptorFactory();

    private ArrayDescriptorFactory() {
    }

    @Override
    public String getTag() {
        return ArrayDescriptor.class.getSimpleName();
    }

    @Override
    public ArrayDescriptor createTypeDescByMetadata(BaseConnection conn, TypeMetadata typeMetadata) {
        // Any metadata that is not ArrayTypeMetaData yields null, so callers must handle a null
        // descriptor.
        if (typeMetadata instanceof ArrayTypeMetaData) {
            return new ArrayDescriptor(conn, (ArrayTypeMetaData) typeMetadata);
        }
        return null;
    }

    @Override
    public String getMetaDataSQLBySQLName(BaseConnection conn, String schemaName, String packageName) {
        String workingVersion = conn.getQueryExecutor().getWorkingVersionNum();
        // A null version counts as 0 and takes the older branch. A non-numeric string makes
        // Integer.parseInt throw NumberFormatException.
        int workingVersionNum = workingVersion == null ? 0 : Integer.parseInt(workingVersion);
        String metaDataSQL =
                "select t.oid, t.typname, t.typtype, t.typcategory, t.typdelim, ns.oid, ns.nspname, ";
        // Without a package, columns 8 and 9 are the constants 0 and null, so the row keeps the
        // same twelve columns in both forms.
        if (packageName == null) {
            metaDataSQL += "0, null, t.typelem, t.typtypmod";
        } else {
            metaDataSQL += "pkg.oid, pkg.pkgname, t.typelem, t.typtypmod";
        }
        // From version 93358 on, column 12 is typelemmod, with null mapped to -1. Older versions
        // always get -1 there.
        if (workingVersionNum >= 93_358) {
            metaDataSQL += ", (case when t.typelemmod is null then -1 else t.typelemmod end)"
                    + " as typelemmod\n";
        } else {
            metaDataSQL += ", -1 as typelemmod\n";
        }
        metaDataSQL += "from pg_catalog.pg_type t join pg_catalog.pg_namespace ns on t.typnamespace"
                + " = ns.oid";
        // Placeholder order is the type name, then the package name when one is given, then the
        // schema name when schemaName is not null. A null schemaName matches current_schema()
        // instead.
        if (packageName == null) {
            // Requiring typelem > 0 and category 'A' or 'O' restricts matches to types that have
            // an element type.
            metaDataSQL += "\nwhere t.typname = ? and t.typelem > 0 and (t.typcategory = 'A' or t"
                    + ".typcategory = 'O')";
        } else {
            // A package type's typname is the package OID, a dot, then the name. For example,
            // package OID 16384 with name "arr" matches typname "16384.arr".
            metaDataSQL += " join pg_catalog.gs_package pkg on t.typnamespace = pkg.pkgnamespace\n"
                    + "where t.typname = pkg.oid || '.' || ? and t.typelem > 0 and (t.typcategory "
                    + "= 'A' or t.typcategory = 'O') and pkg.pkgname = ?";
        }
        if (schemaName == null) {
            metaDataSQL += " and ns.nspname = pg_catalog.current_schema()";
        } else {
            metaDataSQL += " and ns.nspname = ?";
        }
        return metaDataSQL;
    }

    @Override
    public ArrayDescriptor createDescriptorByNameMetadataQuery(BaseConnection conn,
            String typeName, ResultSet rs) throws SQLException {
        // Columns 10 to 12 are typelem, typtypmod and the typelemmod column, in select order.
        int elemTypeOid = rs.getInt(10);
        int typeTypeMod = rs.getInt(11);
        int elemTypeMod = rs.getInt(12);
        // typeName is the caller's name, while internalTypeName is the catalog typname, which
        // carries the OID prefix for package types.
        TypeMetadata typeMetadata = ArrayTypeMetaData.builder(elemTypeOid, typeTypeMod, elemTypeMod)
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
        String workingVersion = conn.getQueryExecutor().getWorkingVersionNum();
        int workingVersionNum = workingVersion == null ? 0 : Integer.parseInt(workingVersion);
        // Both forms return nine columns, with typelemmod or a constant -1 in column 9.
        if (workingVersionNum >= 93_358) {
            return "select t.typname, t.typtype, t.typcategory, t.typdelim, ns.oid, ns.nspname,"
                   + " t.typelem, t.typtypmod, t.typelemmod from pg_catalog.pg_type t join"
                   + " pg_catalog.pg_namespace ns on ns.oid = t.typnamespace where t.oid = ?";
        } else {
            return "select t.typname, t.typtype, t.typcategory, t.typdelim, ns.oid, ns.nspname,"
                    + " t.typelem, t.typtypmod, -1 from pg_catalog.pg_type t join"
                    + " pg_catalog.pg_namespace ns on ns.oid = t.typnamespace where t.oid = ?";
        }
    }

    @Override
    public ArrayDescriptor createDescriptorByOidMetadataQuery(BaseConnection conn,
            int typeOid, ResultSet rs) throws SQLException {
        int elemTypeOid = rs.getInt(7);
        int typeTypeMod = rs.getInt(8);
        int elemTypeMod = rs.getInt(9);
        // The OID query selects no package columns, so no package fields are set here.
        TypeMetadata typeMetadata = ArrayTypeMetaData.builder(elemTypeOid, typeTypeMod, elemTypeMod)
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
