/*
 * Wraps a PGClob and serializes it as its full character content; a null clob serializes to null.
 */
package com.huawei.gaussdb.jdbc.jdbc;

import com.huawei.gaussdb.jdbc.core.types.PGClob;
import com.huawei.gaussdb.jdbc.util.ExceptionUtil;
import com.huawei.gaussdb.jdbc.util.GT;
import com.huawei.gaussdb.jdbc.util.PSQLException;
import com.huawei.gaussdb.jdbc.util.PSQLState;

import java.sql.SQLException;

class ClobDatum extends SQLDatum {
    private final PGClob value;

    ClobDatum(PGClob value) {
        this.value = value;
    }

    @Override
    PGClob toJavaObj() {
        return value;
    }

    @Override
    String serializeDatumToString() throws SQLException {
        if (value == null) {
            return null;
        }
        long length = value.length();
        // getSubString takes an int length, so a clob longer than Integer.MAX_VALUE characters is
        // reported through ExceptionUtil instead of being cut short by the cast.
        if (length > Integer.MAX_VALUE) {
            ExceptionUtil.logAndThrowPSQLException(
                    new PSQLException(
                            GT.tr("Object is too large to send over the protocol."),
                            PSQLState.NUMERIC_CONSTANT_OUT_OF_RANGE
                    )
            );
        }
        // Clob positions are 1-based, so this reads from the first character to the end.
        return value.getSubString(1, (int) length);
    }
}
