/*
 * Converts between JDBC array inputs and GaussArray datums for array descriptors, through one
 * shared stateless instance. toDatum accepts an existing GaussArray only when its type oid and
 * connection match the target descriptor, and otherwise builds a new array from the Java value.
 * deserializeStringToDatum wraps server text without parsing it.
 */
package com.huawei.gaussdb.jdbc.jdbc;

import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;
import com.huawei.gaussdb.jdbc.util.PSQLException;
import com.huawei.gaussdb.jdbc.util.PSQLState;

import java.sql.Array;
import java.sql.SQLException;

/**
 * GaussArray model UDTDatumProcessor instance implementation
 *
 */
class GaussArrayProcessor implements UDTDatumProcessor<ArrayDescriptor> {
    private static final Log LOGGER = Logger.getLogger(GaussArrayProcessor.class.getName());
    static final UDTDatumProcessor<ArrayDescriptor> INSTANCE = new GaussArrayProcessor();

    private GaussArrayProcessor() {
    }

    @Override
    public Class<?> getJavaObjAbstractClass() {
        return Array.class;
    }

    /**
     * A null input yields no datum. A GaussArray passes through unchanged, so the caller shares
     * that instance; connections are compared by identity, so an array made on another connection
     * is rejected even when the type matches.
     */
    @Override
    public SQLDatum toDatum(ArrayDescriptor desc, Object in) throws SQLException {
        if (in == null) {
            return null;
        }

        if (in instanceof GaussArray) {
            String targetSQLName = desc.getSQLTypeName();
            int targetTypeOid = desc.getTypeOid();

            GaussArray array = (GaussArray)in;
            ArrayDescriptor inputDesc = array.getDescriptor();
            if (inputDesc.getTypeOid() != targetTypeOid) {
                String errMsg = "Cannot convert GaussArray to GaussArray, type " + inputDesc.getSQLTypeName()
                    + " and type " + targetSQLName + " do not match.";
                LOGGER.error(errMsg);
                throw new PSQLException(errMsg, PSQLState.INVALID_PARAMETER_VALUE);
            }

            if (inputDesc.getConn() != desc.getConn()) {
                String errMsg = "When a GaussArray instance with type descriptor " + desc.errorStringInfo()
                    + " is constructed, the input connection is inconsistent with the expected connection.";
                LOGGER.error(errMsg);
                throw new PSQLException(errMsg, PSQLState.INVALID_PARAMETER_VALUE);
            }

            return (GaussArray)in;
        }
        return new GaussArray(desc, in);
    }

    /**
     * Null text means SQL NULL and yields no datum; parsing is deferred to the GaussArray.
     */
    @Override
    public SQLDatum deserializeStringToDatum(ArrayDescriptor desc, String s) {
        if (s == null) {
            return null;
        }
        return new GaussArray(s, desc);
    }
}
