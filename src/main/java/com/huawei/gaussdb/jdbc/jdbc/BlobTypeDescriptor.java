/*
 * Maps the database blob type to java.sql.Blob. toDatum converts any supported input to a PGBlob,
 * and deserializeStringToDatum rebuilds a PGBlob from hex text, two digits per byte.
 */
package com.huawei.gaussdb.jdbc.jdbc;

import com.huawei.gaussdb.jdbc.core.BaseConnection;
import com.huawei.gaussdb.jdbc.core.types.PGBlob;

import java.sql.Blob;
import java.sql.SQLException;

class BlobTypeDescriptor extends BuiltinTypeDescriptor {
    BlobTypeDescriptor(BaseConnection connection, TypeMetadata typeMetadata) throws SQLException {
        super(connection, typeMetadata);
    }

    @Override
    Class<?> getJavaObjAbstractClass() {
        return Blob.class;
    }

    @Override
    SQLDatum toDatum(Object in) throws SQLException {
        PGBlob blob = ObjectConverter.doConvert(in, PGBlob.class);
        return new BlobDatum(blob);
    }

    @Override
    SQLDatum deserializeStringToDatum(String s) throws SQLException {
        PGBlob blob = new PGBlob();
        byte[] bytes;
        // An empty string gives a blob with zero bytes, not a null datum.
        if (s.isEmpty()) {
            bytes = new byte[0];
        } else {
            // decode each pair of hex digits into one byte
            bytes = new byte[s.length() / 2];
            // For "abc", s.length() / 2 is 1, so only "ab" becomes a byte and the last digit is
            // not read; a pair that is not hex makes Integer.parseInt throw NumberFormatException.
            for (int i = 0; i < (s.length() / 2); i++) {
                String subStr = s.substring(i * 2, i * 2 + 2);
                // Each pair parses to 0..255, and the byte cast keeps the low eight bits, so "ff"
                // (255) is stored as -1.
                bytes[i] = (byte) Integer.parseInt(subStr, 16);
            }
        }
        // JDBC blob positions start at 1, so this writes the decoded bytes from the start.
        blob.setBytes(1, bytes);
        return new BlobDatum(blob);
    }
}
