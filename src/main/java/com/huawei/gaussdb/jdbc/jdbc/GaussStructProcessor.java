/*
 * Converts Java values and text into struct datums for a given StructDescriptor, serving as the
 * shared processor for struct-typed user-defined values. toDatum accepts an existing GaussStruct
 * only when its descriptor has the same type OID and the same connection object as the target. It
 * wraps an Object[] as a new GaussStruct and rejects every other input type.
 * deserializeStringToDatum builds a GaussStruct from text, and null input gives null in both
 * paths.
 */
package com.huawei.gaussdb.jdbc.jdbc;

import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;
import com.huawei.gaussdb.jdbc.util.PSQLException;
import com.huawei.gaussdb.jdbc.util.PSQLState;

import java.sql.SQLException;
import java.sql.Struct;

class GaussStructProcessor implements UDTDatumProcessor<StructDescriptor> {
    private static final Log LOGGER = Logger.getLogger(GaussStructProcessor.class.getName());

    /**
     * Private so that INSTANCE is the only instance; the class keeps no state between calls.
     */
    private GaussStructProcessor() {

    }

    static final UDTDatumProcessor<StructDescriptor> INSTANCE = new GaussStructProcessor();


    @Override
    public Class<?> getJavaObjAbstractClass() {
        return Struct.class;
    }

    @Override
    public SQLDatum toDatum(StructDescriptor desc, Object in) throws SQLException {
        if (in == null) {
            return null;
        }
        if (in instanceof GaussStruct) {
            String targetSQLName = desc.getSQLTypeName();
            int targetTypeOid = desc.getTypeOid();
            GaussStruct struct = (GaussStruct) in;
            StructDescriptor inputDesc = struct.getDescriptor();
            // Compatibility is decided by OID alone; the type names appear only in the error
            // message.
            if (inputDesc.getTypeOid() != targetTypeOid) {
                String errMsg = "Cannot convert GaussStruct to GaussStruct, " +
                        "type " + inputDesc.getSQLTypeName() + " and " +
                        "type " + targetSQLName + " do not match.";
                LOGGER.error(errMsg);
                throw new PSQLException(errMsg, PSQLState.INVALID_PARAMETER_VALUE);
            }
            // Connections are compared by reference, so two distinct connection objects fail this
            // check even if they reach the same server.
            if (inputDesc.getConn() != desc.getConn()) {
                String errMsg = "When a GaussStruct instance with type descriptor "
                        + desc.errorStringInfo() + " is constructed, the input connection is "
                        + "inconsistent with the expected connection.";
                LOGGER.error(errMsg);
                throw new PSQLException(errMsg, PSQLState.INVALID_PARAMETER_VALUE);
            }
            // No copy is made; the caller gets back the same object it passed in.
            return (GaussStruct) in;
        } else if (in instanceof Object[]) {
            // The array elements are handed to GaussStruct as the struct's attribute values.
            return new GaussStruct(desc, (Object[]) in);
        } else {
            String errMsg = "Failed to construct the GaussStruct instance with type " +
                    "descriptor " + desc.errorStringInfo() + ", error parameter " +
                    "value: " + in + ".";
            LOGGER.error(errMsg);
            throw new PSQLException(errMsg, PSQLState.INVALID_PARAMETER_TYPE);
        }
    }

    @Override
    public SQLDatum deserializeStringToDatum(StructDescriptor desc, String s) throws SQLException {
        if (s == null) {
            return null;
        }
        return new GaussStruct(s, desc);
    }
}
