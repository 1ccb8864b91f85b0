package com.huawei.gaussdb.jdbc.jdbc;

import com.huawei.gaussdb.jdbc.core.BaseConnection;

import java.sql.SQLException;

/**
 * Common base class for every {@code TypeDescriptor} implementation.
 *
 * <p>Stores the associated {@link BaseConnection} and {@link TypeMetadata} references and
 * exposes convenience accessors forwarded to the metadata. Concrete subclasses supply
 * type-specific behavior.</p>
 *
 */
abstract class AbstractTypeDescriptor implements TypeDescriptor {
    private final BaseConnection conn;
    private final TypeMetadata typeMetadata;

    AbstractTypeDescriptor(BaseConnection conn, TypeMetadata typeMetadata) {
        this.conn = conn;
        this.typeMetadata = typeMetadata;
    }

    abstract Class<?> getJavaObjAbstractClass();

    abstract SQLDatum toDatum(Object in) throws SQLException;

    abstract SQLDatum deserializeStringToDatum(String inStr) throws SQLException;

    /**
     * @return true if this type info is not initialized with any type metadata
     */
    final boolean isUninitializedType() {
        // A zero OID or a missing name, connection or metadata all count as uninitialized; the
        // checks run in order, so later ones never see a null metadata.
        return conn == null || typeMetadata == null || typeMetadata.getSQLTypeName() == null
                || typeMetadata.getTypeOid() == 0;
    }

    final char getTypeDelim() {
        return this.typeMetadata.getTypeDelim();
    }

    final BaseConnection getConn() {
        return conn;
    }

    final int getTypeOid() {
        return typeMetadata.getTypeOid();
    }

    final String getTypeType() {
        return typeMetadata.getTypeType();
    }

    final String getTypeCategory() {
        return typeMetadata.getTypeCategory();
    }

    final int getSchemaOid() {
        return typeMetadata.getSchemaOid();
    }

    /**
     * Assumes initialized metadata; throws NullPointerException if the SQL type name is null.
     */
    String getSingleTypeName() {
        return this.typeMetadata.getSQLTypeName().getTypeName();
    }

    String getFullTypeName() throws SQLException {
        return this.typeMetadata.getSQLTypeName().getSQLTypeName();
    }

    final SQLTypeName getSQLNameObj() {
        return this.typeMetadata.getSQLTypeName();
    }

    /**
     * Calls the subclass's getSQLTypeName, so the text printed depends on how the concrete type
     * names itself.
     */
    String errorStringInfo() throws SQLException {
        return this.getClass().getSimpleName() + "{" + "type oid= " + getTypeOid() + ", " + "type name= "
                + getSQLTypeName() + '}';
    }
}
