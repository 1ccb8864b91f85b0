/*
 * Holds the metadata of a composite type that is backed by a relation, storing that relation's oid
 * and whether its relation kind marks it as a composite type (RECORD) or any other relation
 * (TABLE). Instances come only from builder(relOid, relKind) followed by the inherited setters and
 * build(conn), and the constructor rejects metadata that TypeKindUtils does not classify as a
 * record type. The descriptor factory it reports is the struct factory singleton.
 */
package com.huawei.gaussdb.jdbc.jdbc;

import com.huawei.gaussdb.jdbc.core.BaseConnection;
import com.huawei.gaussdb.jdbc.util.PSQLException;
import com.huawei.gaussdb.jdbc.util.PSQLState;

import java.sql.SQLException;

final class StructTypeMetadata extends TypeMetadata {
    private final int relOid;
    private final StructTypeKind structTypeKind;

    private StructTypeMetadata(Builder builder, BaseConnection conn) throws SQLException {
        super(builder, conn);
        this.relOid = builder.relOid;
        String relKind = builder.relKind;
        // Type type and category are read from the superclass, so they must be set on the builder
        // before build; a null relKind or a zero relOid ends in the exception below.
        if (relKind != null && TypeKindUtils.isRecordType(getTypeType(), getTypeCategory(), this.relOid)) {
            if (TypeKindUtils.RELATION_KIND_COMPOSITE_TYPE.equals(relKind)) {
                // Only relation kind "c" gives RECORD, which is what isNormalRecordType reports.
                this.structTypeKind = StructTypeKind.RECORD;
            } else {
                this.structTypeKind = StructTypeKind.TABLE;
            }
        } else {
            throw new PSQLException("The type is not a supported struct type: " + this,
                    PSQLState.INVALID_PARAMETER_VALUE);
        }
    }

    static class Builder extends TypeMetadata.Builder {
        private int relOid;
        private String relKind;

        private Builder() {}

        @Override
        StructTypeMetadata build(final BaseConnection conn) throws SQLException {
            return new StructTypeMetadata(this, conn);
        }
    }

    static Builder builder(int relOid, String relKind) {
        Builder builder = new Builder();
        builder.relOid = relOid;
        builder.relKind = relKind;
        return builder;
    }

    boolean isNormalRecordType() {
        return structTypeKind == StructTypeKind.RECORD;
    }

    int getRelOid() {
        return relOid;
    }

    @Override
    TypeDescriptorFactory getTypeDescriptorFactory() {
        return StructDescriptorFactory.INSTANCE;
    }

    private enum StructTypeKind {
        RECORD, TABLE
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
