/*
 * Holds the catalog description of one database type: its oid, type kind, category, array
 * delimiter character, schema oid and a SQLTypeName built from the name parts. Instances come only
 * from the nested Builder, whose chained setters fill plain fields and whose two finishing calls
 * choose a constructor. build(conn) serves types that may need the connection to form their name,
 * and buildBuiltinMetadata() serves types named entirely from builder fields. All fields are
 * final, so an instance does not change after construction.
 */
package com.huawei.gaussdb.jdbc.jdbc;

import com.huawei.gaussdb.jdbc.core.BaseConnection;
import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;
import com.huawei.gaussdb.jdbc.util.PSQLException;
import com.huawei.gaussdb.jdbc.util.PSQLState;

import java.sql.Connection;
import java.sql.SQLException;

class TypeMetadata {
    private static final Log LOGGER = Logger.getLogger(TypeMetadata.class.getName());

    private final int typeOid;
    private final String typeType;
    private final String typeCategory;
    private final char typeDelim;
    private final int schemaOid;
    private final SQLTypeName sqlTypeName;

    /**
     * Used by build. When the builder has a typeName, the name is assembled from schema, package,
     * type and internal names plus package oid without touching the connection. Otherwise only the
     * schema and internal names go to SQLTypeName together with the connection, and package data
     * set on the builder is not passed on.
     */
    TypeMetadata(Builder builder, Connection conn) throws SQLException {
        typeOid = builder.typeOid;
        typeType = builder.typeType;
        typeCategory = builder.typeCategory;
        typeDelim = builder.typeDelim;
        schemaOid = builder.schemaOid;
        if (builder.typeName != null) {
            sqlTypeName = new SQLTypeName(builder.schemaName, builder.packageName, builder.typeName,
                    builder.internalTypeName, builder.packageOid);
        } else {
            sqlTypeName = new SQLTypeName(conn, builder.schemaName, builder.internalTypeName);
        }
    }

    /**
     * Used by buildBuiltinMetadata and needs no connection. It always passes a null package name
     * and package oid 0, so package values set on the builder have no effect on this path.
     */
    private TypeMetadata(Builder builder) {
        typeOid = builder.typeOid;
        typeType = builder.typeType;
        typeCategory = builder.typeCategory;
        typeDelim = builder.typeDelim;
        schemaOid = builder.schemaOid;
        sqlTypeName = new SQLTypeName(builder.schemaName, null, builder.typeName, builder.internalTypeName, 0);
    }

    int getTypeOid() {
        return typeOid;
    }

    String getTypeType() {
        return typeType;
    }

    String getTypeCategory() {
        return typeCategory;
    }

    char getTypeDelim() {
        return typeDelim;
    }

    int getSchemaOid() {
        return schemaOid;
    }

    SQLTypeName getSQLTypeName() {
        return sqlTypeName;
    }

    /**
     * Returns the same shared factory for every instance, whatever the type's kind or category.
     */
    TypeDescriptorFactory getTypeDescriptorFactory() {
        return BuiltinTypeDescriptorFactory.INSTANCE;
    }

    static class Builder {
        private int typeOid;
        private String typeName;
        private String internalTypeName;
        private String typeType;
        private String typeCategory;
        /**
         * Stays the zero char when neither typeDelim setter is called before building.
         */
        private char typeDelim;
        private int schemaOid;
        private String schemaName;
        private int packageOid;
        private String packageName;

        Builder typeOid(int typeOid) {
            this.typeOid = typeOid;
            return this;
        }

        Builder typeName(String typeName) {
            this.typeName = typeName;
            return this;
        }

        Builder internalTypeName(String internalTypeName) {
            this.internalTypeName = internalTypeName;
            return this;
        }

        Builder typeType(String typeType) {
            this.typeType = typeType;
            return this;
        }

        Builder typeCategory(String typeCategory) {
            this.typeCategory = typeCategory;
            return this;
        }

        /**
         * Accepts only a one-character string: "," stores ','. Null, "" or ";;" make
         * transferTypeDelim log the value and throw.
         */
        Builder typeDelim(String typeDelim) throws SQLException {
            this.typeDelim = transferTypeDelim(typeDelim);
            return this;
        }

        Builder typeDelim(char typeDelim) {
            this.typeDelim = typeDelim;
            return this;
        }

        Builder schemaOid(int schemaOid) {
            this.schemaOid = schemaOid;
            return this;
        }

        Builder schemaName(String schemaName) {
            this.schemaName = schemaName;
            return this;
        }

        Builder packageOid(int packageOid) {
            this.packageOid = packageOid;
            return this;
        }

        Builder packageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        /**
         * Logs, then throws a PSQLException with state INVALID_PARAMETER_TYPE for null or any
         * length other than 1, so a bad delimiter never reaches the built metadata.
         */
        private char transferTypeDelim(String typeDelim) throws SQLException {
            if (typeDelim == null || typeDelim.length() != 1) {
                final String errMsg = "Unsupported type delimiter " + typeDelim + ".";
                LOGGER.error(errMsg);
                throw new PSQLException(errMsg, PSQLState.INVALID_PARAMETER_TYPE);
            }
            return typeDelim.charAt(0);
        }

        /**
         * Passes the BaseConnection on to the constructor, which uses it only when no typeName was
         * set.
         */
        TypeMetadata build(BaseConnection conn) throws SQLException {
            return new TypeMetadata(this, conn);
        }

        TypeMetadata buildBuiltinMetadata() {
            return new TypeMetadata(this);
        }
    }

    static Builder builder() {
        return new Builder();
    }

    /**
     * Declares SQLException because reading the name from sqlTypeName can throw. The text leaves
     * out the delimiter and the schema oid.
     */
    String errorInfo() throws SQLException {
        return "TypeMetadata{typeOid=" + typeOid + ", typeName=" + sqlTypeName.getSQLTypeName()
                + ", typeType=" + typeType + ", typeCategory=" + typeCategory + "}";
    }
}
