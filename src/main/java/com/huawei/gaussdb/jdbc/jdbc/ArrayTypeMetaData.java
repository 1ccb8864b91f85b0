/*
 * Describes a collection type (a nested table, a varray or a bracket array) by its element type
 * oid, its own type modifier and its element type modifier. Instances are made only through
 * builder(...), which stores these three values on a Builder; build(conn) then passes that Builder
 * to the constructor. The constructor sorts the type into one of the three kinds and rejects any
 * other type. Descriptors for these types come from ArrayDescriptorFactory.
 */
package com.huawei.gaussdb.jdbc.jdbc;

import com.huawei.gaussdb.jdbc.core.BaseConnection;
import com.huawei.gaussdb.jdbc.util.PSQLException;
import com.huawei.gaussdb.jdbc.util.PSQLState;

import java.sql.SQLException;

final class ArrayTypeMetaData extends TypeMetadata {
    private final int elemTypeOid;
    private final int typeTypeMod;
    private final int elemTypeMod;
    private final CollectionTypeKind collectionTypeKind;

    /**
     * Records which check in the constructor matched, so later callers can ask for the kind
     * without re-running TypeKindUtils.
     */
    private enum CollectionTypeKind {
        NESTED_TABLE,
        VARRAY,
        BRACKET_ARRAY
    }

    private ArrayTypeMetaData(Builder builder, BaseConnection conn) throws SQLException {
        super(builder, conn);
        this.elemTypeOid = builder.elemTypeOid;
        this.typeTypeMod = builder.typeTypeMod;
        this.elemTypeMod = builder.elemTypeMod;
        // The checks run in a fixed order: nested table first, then varray (the only one that also
        // looks at typeTypeMod), then bracket array. A type that passes more than one check gets
        // the first matching kind. The type type and category are read through getTypeType() and
        // getTypeCategory() after super(builder, conn) has run.
        if (TypeKindUtils.isNestedTableType(elemTypeOid, getTypeType(), getTypeCategory())) {
            collectionTypeKind = CollectionTypeKind.NESTED_TABLE;
        } else if (TypeKindUtils.isVarrayType(elemTypeOid, getTypeType(), getTypeCategory(), typeTypeMod)) {
            collectionTypeKind = CollectionTypeKind.VARRAY;
        } else if (TypeKindUtils.isArrayType(elemTypeOid, getTypeType(), getTypeCategory())) {
            collectionTypeKind = CollectionTypeKind.BRACKET_ARRAY;
        } else {
            // A type that fails all three checks never becomes an ArrayTypeMetaData; construction
            // fails with INVALID_PARAMETER_VALUE.
            throw new PSQLException("The type is not a supported collection type: " + super.errorInfo(),
                    PSQLState.INVALID_PARAMETER_VALUE);
        }
    }

    int getElemTypeOid() {
        return elemTypeOid;
    }

    int getTypeTypeMod() {
        return typeTypeMod;
    }

    int getElemTypeMod() {
        return elemTypeMod;
    }

    @Override
    TypeDescriptorFactory getTypeDescriptorFactory() {
        return ArrayDescriptorFactory.INSTANCE;
    }

    boolean isNestedTableType() {
        return collectionTypeKind == CollectionTypeKind.NESTED_TABLE;
    }

    /**
     * Holds the three array-specific values next to the inherited builder state; its constructor
     * is private, so builder(...) is the only way to get one.
     */
    static class Builder extends TypeMetadata.Builder {
        private int elemTypeOid;
        private int typeTypeMod;
        private int elemTypeMod;

        private Builder() {
        }

        @Override
        ArrayTypeMetaData build(BaseConnection conn) throws SQLException {
            return new ArrayTypeMetaData(this, conn);
        }

    }

    /**
     * Creates the Builder with the three array values already set; callers add the inherited
     * TypeMetadata fields before calling build(conn).
     */
    static Builder builder(int elemTypeOid, int typeTypeMod, int elemTypeMod) {
        Builder builder = new Builder();
        builder.elemTypeOid = elemTypeOid;
        builder.typeTypeMod = typeTypeMod;
        builder.elemTypeMod = elemTypeMod;
        return builder;
    }
}
