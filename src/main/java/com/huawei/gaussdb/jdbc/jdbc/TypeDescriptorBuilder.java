/*
 * Resolves a type descriptor from existing type metadata, from a type oid, or from a type name
 * that may be qualified. Each non-private entry point runs the version and compatibility check
 * before it builds anything. It then asks a TypeDescriptorFactory for the catalog query or builder
 * of its type kind, and validates the result, so callers get a PSQLException rather than a missing
 * or uninitialized descriptor. Lookups by oid or by name accept at most one catalog row.
 */
package com.huawei.gaussdb.jdbc.jdbc;

import com.huawei.gaussdb.jdbc.core.BaseConnection;
import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;
import com.huawei.gaussdb.jdbc.util.PSQLException;
import com.huawei.gaussdb.jdbc.util.PSQLState;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class TypeDescriptorBuilder {
    private static final Log LOGGER = Logger.getLogger(TypeDescriptorBuilder.class.getName());

    static AbstractTypeDescriptor createTypeDescByTypeMetadata(BaseConnection conn, TypeMetadata typeMetadata)
            throws SQLException {
        // The factory comes from the metadata itself, so struct metadata, for example, is built by
        // the struct factory, and its tag names the type kind in any error.
        TypeDescriptorFactory tdf = typeMetadata.getTypeDescriptorFactory();
        // Check whether the current database version supports creating a specific type.
        TypeDescriptorUtils.checkSupportUserDefinedType(conn, tdf.getTag());
        AbstractTypeDescriptor typeDesc = tdf.createTypeDescByMetadata(conn, typeMetadata);
        // Validation rejects a null or uninitialized descriptor and any type whose stored name
        // contains a dot.
        TypeDescriptorUtils.checkCreateTypeDescByOid(typeDesc, tdf.getTag(), typeMetadata.getTypeOid());
        return typeDesc;
    }

    static AbstractTypeDescriptor getAnyTypeDescByTypeOid(int typeOid, BaseConnection conn)
            throws SQLException {
        // Built-in types come from the static cache, and only a cache miss queries the catalog,
        // which returns null when no row has this oid.
        TypeMetadata typeMetadata = BuiltinTypeMetadataCache.getCachedTypeMetadata(typeOid);
        if (typeMetadata == null) {
            typeMetadata = TypeDescriptorUtils.getTypeMetadataByOid(typeOid, conn);
        }
        // Reached only when neither the cache nor the catalog knows the oid, and reported as
        // NO_DATA instead of returning null.
        if (typeMetadata == null) {
            PSQLException ex = new PSQLException(
                    "Failed to create TypeDescriptor by oid " + typeOid + ", the type is not found.",
                    PSQLState.NO_DATA);
            LOGGER.error("Failed to create type descriptor of any kind.", ex);
            throw ex;
        }
        return createTypeDescByTypeMetadata(conn, typeMetadata);
    }

    static AbstractTypeDescriptor getTypeDescByTypeOid(TypeDescriptorFactory tdf, BaseConnection conn, int typeOid)
            throws SQLException {
        // Check whether the current database version supports creating a specific type.
        TypeDescriptorUtils.checkSupportUserDefinedType(conn, tdf.getTag());

        AbstractTypeDescriptor typeDesc = null;
        // The factory's SQL gets the oid as parameter 1 and nothing else, and its columns must
        // match what createDescriptorByOidMetadataQuery reads.
        String metaDataSQL = tdf.getMetaDataSQLByTypeOid(conn);
        try (PreparedStatement stmt = conn.prepareStatement(metaDataSQL)) {
            stmt.setInt(1, typeOid);
            try (ResultSet rs = stmt.executeQuery()) {
                // With no row, typeDesc stays null and the final check raises
                // INVALID_PARAMETER_VALUE.
                if (rs.next()) {
                    typeDesc = tdf.createDescriptorByOidMetadataQuery(conn, typeOid, rs);
                    // A second row makes the oid ambiguous for this query, so the descriptor just
                    // built is dropped and TOO_MANY_RESULTS is thrown.
                    if (rs.next()) {
                        final PSQLException ex = new PSQLException(
                                "Failed to create an instance of " + tdf.getTag() + " by type oid " + typeOid
                                        + ", too many tuples find.",
                                PSQLState.TOO_MANY_RESULTS);
                        LOGGER.error("Check the database data based on the type oid " + typeOid + ".", ex);
                        throw ex;
                    }
                }
            }
        }
        TypeDescriptorUtils.checkCreateTypeDescByOid(typeDesc, tdf.getTag(), typeOid);
        return typeDesc;
    }

    /**
     * Queries the type matching the given schema, package and type name and creates its descriptor.
     *
     * @return The type descriptor, or null if no matching type is found.
     */
    private static AbstractTypeDescriptor getTypeDescByTypeNames(TypeDescriptorFactory tdf, BaseConnection conn,
            String schemaName, String packageName, String typeName) throws SQLException {
        AbstractTypeDescriptor typeDesc = null;
        String metaDataSQL = tdf.getMetaDataSQLBySQLName(conn, schemaName, packageName);
        try (PreparedStatement stmt = conn.prepareStatement(metaDataSQL)) {
            stmt.setString(1, typeName);
            // Binding order is fixed: the type name is always 1, then the package name if given,
            // then the schema name, and the factory SQL must place its placeholders the same way.
            // For example, schema s alone binds s to 2, while package p with schema s binds p to 2
            // and s to 3.
            if (packageName != null) {
                stmt.setString(2, packageName);
                if (schemaName != null) {
                    stmt.setString(3, schemaName);
                }
            } else {
                if (schemaName != null) {
                    stmt.setString(2, schemaName);
                }
            }
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    AbstractTypeDescriptor desc = tdf.createDescriptorByNameMetadataQuery(conn, typeName, rs);
                    if (rs.next()) {
                        final PSQLException ex = new PSQLException(
                                "When creating an " + tdf.getTag() + " instance with schemaName: " + schemaName
                                        + ", packageName: " + packageName + ", typeName: " + typeName
                                        + ", too many tuples were found.",
                                PSQLState.TOO_MANY_RESULTS);
                        // The log shows the first match's oid next to column 1 of the duplicate
                        // row.
                        LOGGER.error("Find type with oid " + desc.getTypeOid() + ", " + rs.getInt(1) + ".", ex);
                        throw ex;
                    }
                    typeDesc = desc;
                }
            }
        }

        // Null here means no match, which lets getTypeDescByTypeName retry a two-part name another
        // way.
        return typeDesc;
    }

    static AbstractTypeDescriptor getTypeDescByTypeName(TypeDescriptorFactory tdf, Connection connection,
            String qualifiedName) throws SQLException {
        BaseConnection conn;
        // The internal catalog queries need the driver's own connection type, and any other
        // Connection fails with INVALID_PARAMETER_TYPE.
        if (connection instanceof BaseConnection) {
            conn = (BaseConnection)connection;
        } else {
            String errMsg = "The connection " + connection + " cannot be converted to BaseConnection.";
            LOGGER.error(errMsg);
            throw new PSQLException(errMsg, PSQLState.INVALID_PARAMETER_TYPE);
        }
        // Check whether the current database version supports creating a specific type.
        TypeDescriptorUtils.checkSupportUserDefinedType(conn, tdf.getTag());

        AbstractTypeDescriptor typeDesc = null;
        String schemaName;
        String packageName;
        String typeName;
        // The branches below read a set third slot as schema, package and type, a set second slot
        // as a two-part name, and otherwise slot 0 as a bare type name.
        String[] names = new String[3];
        SQLTypeName.splitQualifiedName(qualifiedName, names, true);
        // A two-part name is tried as schema.type first, then as package.type.
        if (names[2] != null) {
            // For example, a split of {s, p, t} tries schema s, package p and type t once, with no
            // fallback.
            schemaName = names[0];
            packageName = names[1];
            typeName = names[2];
            typeDesc = getTypeDescByTypeNames(tdf, conn, schemaName, packageName, typeName);
        } else if (names[1] != null) {
            schemaName = names[0];
            packageName = null;
            typeName = names[1];
            typeDesc = getTypeDescByTypeNames(tdf, conn, schemaName, packageName, typeName);
            // The retry drops the schema filter entirely, and a type found in schema x wins over a
            // package named x.
            if (typeDesc == null) {
                schemaName = null;
                packageName = names[0];
                typeName = names[1];
                typeDesc = getTypeDescByTypeNames(tdf, conn, schemaName, packageName, typeName);
            }
        } else {
            // A bare name is searched with no schema or package filter, so more than one match
            // anywhere raises TOO_MANY_RESULTS.
            schemaName = null;
            packageName = null;
            typeName = names[0];
            typeDesc = getTypeDescByTypeNames(tdf, conn, schemaName, packageName, typeName);
        }

        // The error quotes the name exactly as the caller passed it.
        TypeDescriptorUtils.checkCreateTypeDescByTypeName(typeDesc, tdf.getTag(), qualifiedName);
        return typeDesc;
    }
}
