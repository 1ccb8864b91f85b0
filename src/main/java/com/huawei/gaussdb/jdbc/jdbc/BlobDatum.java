/*
 * Wraps a PGBlob and serializes its whole content as hex text, so BlobTypeDescriptor can decode it
 * from digit pairs; a null blob serializes to null.
 */
package com.huawei.gaussdb.jdbc.jdbc;

import com.huawei.gaussdb.jdbc.core.types.PGBlob;
import com.huawei.gaussdb.jdbc.util.ExceptionUtil;
import com.huawei.gaussdb.jdbc.util.GT;
import com.huawei.gaussdb.jdbc.util.PSQLException;
import com.huawei.gaussdb.jdbc.util.PSQLState;

import java.sql.SQLException;

final class BlobDatum extends SQLDatum {
    private final PGBlob value;

    BlobDatum(PGBlob value) {
        this.value = value;
    }

    @Override
    PGBlob toJavaObj() {
        return value;
    }

    @Override
    String serializeDatumToString() throws SQLException {
        if (value == null) {
            return null;
        }
        // The length is a long, but getBytes takes an int count, so content longer than
        // Integer.MAX_VALUE bytes is reported through ExceptionUtil.
        long length = value.length();
        if (length > Integer.MAX_VALUE) {
            ExceptionUtil.logAndThrowSQLException(
                    new PSQLException(
                            GT.tr("Object is too large to send over the protocol."),
                            PSQLState.NUMERIC_CONSTANT_OUT_OF_RANGE
                    )
            );
        }
        // Blob positions in JDBC are 1-based, so reading from 1 for length bytes fetches the
        // entire content.
        byte[] bytes = value.getBytes(1, (int) length);
        return PgPreparedStatement.bytesArrayToHexString(bytes);
    }
}
