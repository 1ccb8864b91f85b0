/*
 * Maps the database bytea type to byte[]. toDatum converts Java input through ObjectConverter, and
 * deserializeStringToDatum decodes server text with PGbytea after turning it back into bytes in
 * the connection's client encoding.
 */
package com.huawei.gaussdb.jdbc.jdbc;

import com.huawei.gaussdb.jdbc.core.BaseConnection;
import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;
import com.huawei.gaussdb.jdbc.util.PGbytea;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

class ByteaTypeDescriptor extends BuiltinTypeDescriptor {

    private static Log LOGGER = Logger.getLogger(ByteaTypeDescriptor.class.getName());

    ByteaTypeDescriptor(BaseConnection connection, TypeMetadata typeMetadata) throws SQLException {
        super(connection, typeMetadata);
    }

    @Override
    Class<?> getJavaObjAbstractClass() {
        return byte[].class;
    }

    @Override
    SQLDatum toDatum(Object in) throws SQLException {
        byte[] bytes = ObjectConverter.doConvert(in, byte[].class);
        return new ByteaDatum(bytes);
    }

    @Override
    SQLDatum deserializeStringToDatum(String s) throws SQLException {
        try {
            // the text form is encoded with the connection's client encoding
            String clientEncoding = getConn().getQueryExecutor().getClientEncoding();
            // PGbytea.toBytes works on the raw text bytes, so the string must first be encoded
            // with the same client encoding the server used.
            byte[] bytes = PGbytea.toBytes(s.getBytes(clientEncoding));
            return new ByteaDatum(bytes);
        } catch (UnsupportedEncodingException e) {
            LOGGER.error(e.getMessage(), e);
            // An encoding name the JVM does not support is logged and then rethrown wrapped in an
            // SQLException, so callers only have to handle SQLException.
            throw new SQLException(e);
        }
    }
}
