/*
 * Wraps the parent PGBlob with stricter range rules. A read must fit entirely within len, and a
 * four-argument setBytes may start at most one byte past the current end, so it can append but
 * cannot skip ahead. Invalid arguments are logged and raised as a PSQLException with
 * INVALID_PARAMETER_VALUE. A zero-length read returns an empty array and a zero-length write
 * returns 0, but only after the range checks have passed. Search, the two-argument setBytes, and
 * the stream, truncate and free calls go straight to the parent.
 */
package com.huawei.gaussdb.jdbc.core.types;

import com.huawei.gaussdb.jdbc.jdbc.PgConnection;
import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;
import com.huawei.gaussdb.jdbc.util.PSQLException;
import com.huawei.gaussdb.jdbc.util.PSQLState;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * The blob implementation with its own handling of wrong parameters.
 */
public class BlobM extends PGBlob {
    private static Log LOGGER = Logger.getLogger(BlobA.class.getName());

    /**
     * Create blob M.
     *
     * @param connection input connection
     */
    public BlobM(PgConnection connection) {
        super(connection);
    }

    @Override
    public long length() throws SQLException {
        isValid();
        return super.length();
    }

    @Override
    public byte[] getBytes(long pos, int length) throws SQLException {
        isValid();
        if (pos < 1) {
            String errorMsg = "Invalid arguments 'pos' = " + pos + ", position cannot be less than 1.";
            LOGGER.error(errorMsg);
            throw new PSQLException(errorMsg, PSQLState.INVALID_PARAMETER_VALUE);
        }
        // pos + length - 1 is the last 1-based index to be read. With len 10, pos 8 and length 3
        // ends at 10 and passes, but length 4 ends at 11 and throws. Because this check comes
        // before the zero-length shortcut, a length of 0 with pos len + 2 still throws.
        if (pos + length - 1 > len) {
            String errorMsg = "Invalid arguments 'pos' = " + pos + " and 'length' = " + length +
                "," + " cannot have combined position and length that is greater that the Blob buffer.";
            LOGGER.error(errorMsg);
            throw new PSQLException(errorMsg, PSQLState.INVALID_PARAMETER_VALUE);
        }
        if (length == 0) {
            return new byte[0];
        }
        if (length < 0) {
            String errorMsg = "Invalid arguments 'length' = " + length + ", length cannot be negative.";
            LOGGER.error(errorMsg);
            throw new PSQLException(errorMsg, PSQLState.INVALID_PARAMETER_VALUE);
        }
        return getBytesWithValidParams(pos, length);
    }

    @Override
    public InputStream getBinaryStream() throws SQLException {
        isValid();
        return super.getBinaryStream();
    }

    @Override
    public long position(byte[] pattern, long start) throws SQLException {
        return super.position(pattern, start);
    }

    @Override
    public long position(Blob pattern, long start) throws SQLException {
        return super.position(pattern, start);
    }

    @Override
    public int setBytes(long pos, byte[] bytes) throws SQLException {
        return super.setBytes(pos, bytes);
    }

    @Override
    public int setBytes(long pos, byte[] bytes, int offset, int length) throws SQLException {
        isValid();
        byte[] insertBytes = (bytes == null) ? new byte[0] : bytes;
        // Here the offset is checked before pos, so a request that is wrong on both counts reports
        // the offset.
        if (offset < 0 || offset > insertBytes.length) {
            String errorMsg = "Invalid 'offset' = " + offset + " in byte array set.";
            LOGGER.error(errorMsg);
            throw new PSQLException(errorMsg, PSQLState.INVALID_PARAMETER_VALUE);
        }
        // length() is the override above and calls isValid again. Appending directly after the end
        // is allowed: with 5 bytes stored, pos 6 passes and pos 7 throws.
        if (pos < 1 || pos > length() + 1) {
            String errorMsg = "Invalid arguments 'pos' = " + pos +
                    ", position cannot be less than 1 or greater than blob.length() + 1.";
            LOGGER.error(errorMsg);
            throw new PSQLException(errorMsg, PSQLState.INVALID_PARAMETER_VALUE);
        }
        // A negative length makes this sum smaller, so it can pass here; the negative-length check
        // below then catches it.
        if (length + offset > insertBytes.length) {
            String errorMsg = "Invalid arguments 'offset' = " + offset + " and 'length' = " + length +
                "," + " cannot have combined offset and length that is greater that the Blob buffer.";
            LOGGER.error(errorMsg);
            throw new PSQLException(errorMsg, PSQLState.INVALID_PARAMETER_VALUE);
        }
        // A zero-length write returns 0 only after pos and offset have been validated.
        if (length == 0) {
            return 0;
        }
        if (length < 0) {
            String errorMsg = "Invalid 'length' = " + length + " in byte array set.";
            LOGGER.error(errorMsg);
            throw new PSQLException(errorMsg, PSQLState.INVALID_PARAMETER_VALUE);
        }

        return setBytesWithValidParams(pos, insertBytes, offset, length);
    }

    @Override
    public OutputStream setBinaryStream(long pos) throws SQLException {
        isValid();
        return super.setBinaryStream(pos);
    }

    @Override
    public void truncate(long length) throws SQLException {
        super.truncate(length);
    }

    @Override
    public void free() throws SQLException {
        super.free();
    }

    @Override
    public InputStream getBinaryStream(long pos, long length) throws SQLException {
        return super.getBinaryStream(pos, length);
    }
}
