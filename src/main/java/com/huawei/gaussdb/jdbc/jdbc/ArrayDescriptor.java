/*
 * Describes a database array type and turns Java values into SQLDatum objects for it. Descriptors
 * are found by qualified type name or by OID through TypeDescriptorBuilder with
 * ArrayDescriptorFactory. Whole-array conversion is delegated to the shared GaussArrayProcessor.
 * Element conversion goes through the element type's own descriptor, which is looked up by element
 * OID on first use and then reused. The JDBC type reported is Types.ARRAY under the full type
 * name.
 */
package com.huawei.gaussdb.jdbc.jdbc;

import com.huawei.gaussdb.jdbc.core.BaseConnection;
import com.huawei.gaussdb.jdbc.util.ExceptionUtil;
import com.huawei.gaussdb.jdbc.util.PSQLException;
import com.huawei.gaussdb.jdbc.util.PSQLState;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

/**
 * The type descriptor of an array type, representing a type of GaussArray in the GaussDB.
 *
 */
public final class ArrayDescriptor extends AbstractTypeDescriptor {


    /**
     * Kept with its concrete type so the element OID and the nested-table flag are readable
     * without a cast.
     */
    private final ArrayTypeMetaData typeMetadata;
    // lazy-initializing field
    private AbstractTypeDescriptor elementTypeDesc;
    /**
     * Set once in the constructor. Every whole-array conversion below goes through this processor,
     * passing this descriptor.
     */
    private final UDTDatumProcessor<ArrayDescriptor> arrayDatumFactory;

    ArrayDescriptor(BaseConnection connection, ArrayTypeMetaData typeMetadata) {
        super(connection, typeMetadata);
        this.typeMetadata = typeMetadata;
        this.elementTypeDesc = null;
        arrayDatumFactory = GaussArrayProcessor.INSTANCE;
    }

    /**
     * The builder may return a descriptor of another kind. A name that is not an array type is
     * reported as a PSQLException with UNEXPECTED_ERROR.
     */
    public static ArrayDescriptor getDescriptor(String qualifiedName, Connection conn) throws SQLException {
        TypeDescriptor desc = TypeDescriptorBuilder.getTypeDescByTypeName(
                ArrayDescriptorFactory.INSTANCE, conn, qualifiedName
        );
        if (!(desc instanceof ArrayDescriptor)) {
            ExceptionUtil.logAndThrowPSQLException(
                    new PSQLException("Get ArrayDescriptor failed by type name " + qualifiedName + ".", PSQLState.UNEXPECTED_ERROR));
        }
        return (ArrayDescriptor) desc;
    }

    /**
     * Package-private counterpart that looks the type up by OID instead of by name, with the same
     * type check.
     */
    static ArrayDescriptor getDescriptorByOid(int typOid, BaseConnection conn) throws SQLException {
        TypeDescriptor desc = TypeDescriptorBuilder.getTypeDescByTypeOid(
                ArrayDescriptorFactory.INSTANCE, conn, typOid
        );
        if (!(desc instanceof ArrayDescriptor)) {
            ExceptionUtil.logAndThrowPSQLException(
                    new PSQLException("Get ArrayDescriptor failed by type oid " + typOid + ".", PSQLState.UNEXPECTED_ERROR));
        }
        return (ArrayDescriptor) desc;
    }

    boolean isNotNestedTableType() {
        return !typeMetadata.isNestedTableType();
    }

    @SuppressWarnings("SqlExceptionAsunexpectedError")
    AbstractTypeDescriptor getElementTypeDesc() throws SQLException {
        // The first call looks up the element OID with getAnyTypeDescByTypeOid, which is not
        // limited to arrays, and caches the result in the field. Later calls reuse that cached
        // result.
        if (elementTypeDesc == null) {
            elementTypeDesc = TypeDescriptorBuilder.getAnyTypeDescByTypeOid(
                    typeMetadata.getElemTypeOid(), getConn()
            );
        }

        return elementTypeDesc;
    }

    @Override
    Class<?> getJavaObjAbstractClass() {
        return arrayDatumFactory.getJavaObjAbstractClass();
    }

    @Override
    @SuppressWarnings("SqlExceptionAsunexpectedError")
    SQLDatum toDatum(Object in) throws SQLException {
        return arrayDatumFactory.toDatum(this, in);
    }

    @Override
    SQLDatum deserializeStringToDatum(String s) throws SQLException {
        return arrayDatumFactory.deserializeStringToDatum(this, s);
    }

    @SuppressWarnings("SqlExceptionAsunexpectedError")
    private SQLDatum[] constructSQLDatumArrayByCArray(Object object) throws SQLException {
        // Each primitive branch boxes the element, for example int[]{1, 2} becomes toDatum(Integer
        // 1) and toDatum(Integer 2). Primitive arrays without a branch, such as byte[] or char[],
        // fall through to the error below.
        AbstractTypeDescriptor elemTypeDesc = getElementTypeDesc();
        if (object instanceof int[]) {
            int[] ints = (int[]) object;
            SQLDatum[] results = new SQLDatum[ints.length];
            for (int i = 0; i < results.length; ++i) {
                results[i] = elemTypeDesc.toDatum(ints[i]);
            }
            return results;
        } else if (object instanceof long[]) {
            long[] longs = (long[]) object;
            SQLDatum[] results = new SQLDatum[longs.length];
            for (int i = 0; i < results.length; ++i) {
                results[i] = elemTypeDesc.toDatum(longs[i]);
            }
            return results;
        } else if (object instanceof boolean[]) {
            boolean[] booleans = (boolean[]) object;
            SQLDatum[] results = new SQLDatum[booleans.length];
            for (int i = 0; i < results.length; ++i) {
                results[i] = elemTypeDesc.toDatum(booleans[i]);
            }
            return results;
        } else if (object instanceof short[]) {
            short[] shorts = (short[]) object;
            SQLDatum[] results = new SQLDatum[shorts.length];
            for (int i = 0; i < results.length; ++i) {
                results[i] = elemTypeDesc.toDatum(shorts[i]);
            }
            return results;
        } else if (object instanceof float[]) {
            float[] floats = (float[]) object;
            SQLDatum[] results = new SQLDatum[floats.length];
            for (int i = 0; i < results.length; ++i) {
                results[i] = elemTypeDesc.toDatum(floats[i]);
            }
            return results;
        } else if (object instanceof double[]) {
            double[] doubles = (double[]) object;
            SQLDatum[] results = new SQLDatum[doubles.length];
            for (int i = 0; i < results.length; ++i) {
                results[i] = elemTypeDesc.toDatum(doubles[i]);
            }
            return results;
        }

        // object is not null here, because toElemDatumArray, the caller shown, handles null before
        // calling.
        String errorMsg = "The instance of " + object.getClass().getName() + " cannot be used to create "
                + "a GaussArray object.";
        ExceptionUtil.logAndThrowPSQLException(new PSQLException(errorMsg, PSQLState.INVALID_PARAMETER_VALUE));
        return new SQLDatum[0];
    }

    @SuppressWarnings("SqlExceptionAsunexpectedError")
    SQLDatum[] toElemDatumArray(Object in) throws SQLException {
        AbstractTypeDescriptor elemTypeDesc = getElementTypeDesc();
        SQLDatum[] result;
        // Null input yields an empty array, not null.
        if (in == null) {
            result = new SQLDatum[0];
        } else if (in instanceof char[][]) {
            char[][] charArrays = (char[][]) in;
            result = new SQLDatum[charArrays.length];
            for (int i = 0; i < result.length; ++i) {
                if (charArrays[i] == null) {
                    ExceptionUtil.logAndThrowPSQLException(
                            new PSQLException("Failed to create the GaussArray object with type desc: "
                                    + errorStringInfo() + ", the char[][] object contains a null pointer.",
                                    PSQLState.INVALID_PARAMETER_VALUE));
                }
                result[i] = elemTypeDesc.toDatum(new String(charArrays[i]));
            }
        } else if (in instanceof Object[]) {
            Object[] objects = (Object[]) in;
            result = new SQLDatum[objects.length];
            for (int i = 0; i < result.length; ++i) {
                // A null element stays a null entry, and the element descriptor is not called for
                // it.
                result[i] = objects[i] == null ? null : elemTypeDesc.toDatum(objects[i]);
            }
        } else {
            // Everything else goes to constructSQLDatumArrayByCArray, which handles six primitive
            // array types and rejects anything else with INVALID_PARAMETER_VALUE.
            result = constructSQLDatumArrayByCArray(in);
        }
        return result;
    }

    @SuppressWarnings("SqlExceptionAsunexpectedError")
    SQLDatum[] transferStringArrayToElementArray(List<String> strings) throws SQLException {
        // A null or empty list returns an empty array before the element descriptor is looked up.
        if (strings == null || strings.isEmpty()) {
            return new SQLDatum[0];
        }
        AbstractTypeDescriptor elemTypeDesc = getElementTypeDesc();
        int resultLen = strings.size();
        SQLDatum[] results = new SQLDatum[resultLen];
        for (int i = 0; i < results.length; ++i) {
            String elemString = strings.get(i);
            // A null string stays a null entry. Any other string is parsed by the element type's
            // descriptor.
            results[i] = elemString == null ? null : elemTypeDesc.deserializeStringToDatum(elemString);
        }
        return results;
    }

    @Override
    public int getSQLType() {
        return Types.ARRAY;
    }

    @Override
    public String getSQLTypeName() throws SQLException {
        // Uses the base class's full type name, the same name a caller can pass to getDescriptor.
        return getFullTypeName();
    }
}
