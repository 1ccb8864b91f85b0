/*
 * Holds the shared gate, checks and catalog read used while type descriptors are built. Before a
 * descriptor is created, callers confirm that the server's working version number and
 * compatibility mode allow user-defined types. After creation, they check that a missing,
 * uninitialized or dot-named result becomes a PSQLException. Metadata for a single oid is read
 * from pg_type joined with its namespace and any backing pg_class row, and the row's codes choose
 * an array, struct or plain metadata builder.
 */
package com.huawei.gaussdb.jdbc.jdbc;

import com.huawei.gaussdb.jdbc.core.BaseConnection;
import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;
import com.huawei.gaussdb.jdbc.util.PSQLException;
import com.huawei.gaussdb.jdbc.util.PSQLState;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class TypeDescriptorUtils {
    private static final Log LOGGER = Logger.getLogger(TypeDescriptorUtils.class.getName());

    /**
     * errMsg is really the factory tag and only names the type kind in the message. Version is
     * checked first; the compatibility mode is read only once the version passes.
     */
    static void checkSupportUserDefinedType(BaseConnection conn, String errMsg) throws PSQLException {
        String workingVersion = conn.getQueryExecutor().getWorkingVersionNum();
        // The version string is parsed as a decimal integer, so 92820 passes and 92819 fails.
        if (workingVersion == null || Integer.parseInt(workingVersion) < 92820) {
            PSQLException ex = new PSQLException("The current database " + workingVersion
                    + " version does not support creating instances of " + errMsg + ".",
                    PSQLState.UNEXPECTED_ERROR);
            LOGGER.error("The current database kernel version is " + workingVersion + " and earlier than 92820.", ex);
            throw ex;
        } else {
            String compatibilityMode = conn.getQueryExecutor().getCompatibilityMode();
            // The comparison ignores case, so "a" or "ora" also pass; a null mode matches neither
            // and is rejected.
            if (!"A".equalsIgnoreCase(compatibilityMode) && !"ORA".equalsIgnoreCase(compatibilityMode)) {
                PSQLException ex = new PSQLException("Creating an instances of " + errMsg + " in "
                        + compatibilityMode + "-compatible databases is not supported.", PSQLState.UNEXPECTED_ERROR);
                LOGGER.error("Unsupported feature.", ex);
                throw ex;
            }
        }
    }

    static void checkCreateTypeDescByOid(AbstractTypeDescriptor typeDesc, String tag, int typeOid) throws SQLException {
        // Null means no catalog row matched, and an uninitialized descriptor is treated the same
        // way.
        if (typeDesc == null || typeDesc.isUninitializedType()) {
            String errMsg = "Cannot find a type matching " + tag + " by type oid " + typeOid + ".";
            LOGGER.error(errMsg);
            throw new PSQLException(errMsg, PSQLState.INVALID_PARAMETER_VALUE);
        } else {
            String typeName = typeDesc.getSQLNameObj().getTypeName();
            // A type that exists but whose own name contains a dot is still refused, with
            // INVALID_NAME.
            if (typeName.contains(".")) {
                String errMsg = "Unsupported type name " + typeDesc.getSQLTypeName() + ", the type name cannot contain dots.";
                LOGGER.error(errMsg);
                throw new PSQLException(errMsg, PSQLState.INVALID_NAME);
            }
        }
    }

    static void checkCreateTypeDescByTypeName(AbstractTypeDescriptor typeDesc, String tag, String typeName) throws SQLException {
        // Same rules as the oid check, but a missing type is INVALID_NAME rather than
        // INVALID_PARAMETER_VALUE, and the message repeats the requested name.
        if (typeDesc == null || typeDesc.isUninitializedType()) {
            String errMsg = "Cannot find a type matching " + tag + " by type name " + typeName + ".";
            LOGGER.error(errMsg);
            throw new PSQLException(errMsg, PSQLState.INVALID_NAME);
        } else {
            String existTypeName = typeDesc.getSQLNameObj().getTypeName();
            if (existTypeName.indexOf('.') >= 0) {
                String errMsg = "Unsupported type name " + typeDesc.getSQLTypeName() + ", the type name cannot contain dots.";
                LOGGER.error(errMsg);
                throw new PSQLException(errMsg, PSQLState.INVALID_NAME);
            }
        }
    }

    /**
     * True only for a working version number of at least 93358, so 93357 or a null version gives
     * false; the result decides whether the metadata query reads pg_type.typelemmod.
     */
    static boolean hasTypeElemModColumn(BaseConnection conn) {
        String workingVersionNum = conn.getQueryExecutor().getWorkingVersionNum();
        return workingVersionNum != null && Integer.parseInt(workingVersionNum) >= 93358;
    }

    static TypeMetadata getTypeMetadataByOid(int typeOid, BaseConnection conn) throws SQLException {
        String metaDataSQL = "select t.typname, t.typtype, t.typcategory, t.typdelim, ns.oid, ns.nspname, t.typelem, t.typtypmod";
        // Both branches yield a ninth column named typelemmod, which keeps the column positions
        // read below fixed; a null typelemmod becomes -1.
        if (hasTypeElemModColumn(conn)) {
            metaDataSQL += ", (case when t.typelemmod is null then -1 else t.typelemmod end) as typelemmod";
        } else {
            metaDataSQL += ", -1 as typelemmod";
        }
        // The left join keeps types with no backing relation; their NULL rel.oid reads back from
        // getInt as 0 and relkind as null, so isRecordType rejects them.
        metaDataSQL += ", rel.oid, rel.relkind\n"
                + "from pg_catalog.pg_type t join pg_catalog.pg_namespace ns on ns.oid = t.typnamespace left join pg_catalog.pg_class rel on t.typrelid = rel.oid\n"
                + "where t.oid = ?";
        TypeMetadata typeMetadata = null;
        try (PreparedStatement stmt = conn.prepareStatement(metaDataSQL)) {
            stmt.setInt(1, typeOid);
            try (ResultSet rs = stmt.executeQuery()) {
                // With no row, typeMetadata stays null, which callers treat as type not found.
                if (rs.next()) {
                    String internalTypeName = rs.getString(1);
                    String typeType = rs.getString(2);
                    String typeCategory = rs.getString(3);
                    String typeDelim = rs.getString(4);
                    int schemaOid = rs.getInt(5);
                    String schemaName = rs.getString(6);
                    int elemOid = rs.getInt(7);
                    int typeTypeMod = rs.getInt(8);
                    int elemTypeMod = rs.getInt(9);
                    int relOid = rs.getInt(10);
                    String relKind = rs.getString(11);

                    TypeMetadata.Builder builder;
                    // Collections are tested before records. A collection gets an array builder
                    // with the type and element modifiers, a record gets a struct builder with the
                    // relation oid and kind, and any other type gets a plain builder that ignores
                    // those columns.
                    if (TypeKindUtils.isCollectionType(elemOid, typeType, typeCategory)) {
                        builder = ArrayTypeMetaData.builder(elemOid, typeTypeMod, elemTypeMod);
                    } else if (TypeKindUtils.isRecordType(typeType, typeCategory, relOid)){
                        builder = StructTypeMetadata.builder(relOid, relKind);
                    } else {
                        builder = TypeMetadata.builder();
                    }
                    // The common fields must be set before build(conn), because subclass
                    // constructors such as StructTypeMetadata's read type type and category during
                    // build.
                    typeMetadata = builder.typeOid(typeOid)
                            .internalTypeName(internalTypeName)
                            .typeType(typeType)
                            .typeCategory(typeCategory)
                            .typeDelim(typeDelim)
                            .schemaOid(schemaOid)
                            .schemaName(schemaName)
                            .build(conn);
                }
            }
        }
        return typeMetadata;
    }
}
