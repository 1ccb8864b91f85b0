/*
 * Wraps the parent PGBlob with argument checks that run before it delegates. Most reads and writes
 * call isValid first. Positions below 1, negative lengths and bad offsets are logged and raised as
 * a PSQLException with INVALID_PARAMETER_VALUE. Requests that ask for nothing return early instead
 * of failing: a zero-length read returns an empty array, a read that starts past len returns null,
 * a null or empty search pattern returns -1, and a write of fewer than one byte returns 0. Checked
 * requests go to the parent's getBytesWithValidParams or setBytesWithValidParams, and the other
 * overrides pass straight through.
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
public class BlobA extends PGBlob {
    private static Log LOGGER = Logger.getLogger(BlobA.class.getName());

    /**
     * Create blob A.
     *
     * @param connection input connection
     */
    public BlobA(PgConnection connection) {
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
        // Positions are 1-based, so pos 0 is rejected while pos 1 addresses the first byte.
        if (pos < 1) {
            String errorMsg = "Invalid arguments 'pos' = " + pos + ", position cannot be less than 1.";
            LOGGER.error(errorMsg);
            throw new PSQLException(errorMsg, PSQLState.INVALID_PARAMETER_VALUE);
        }
        // This runs before the negative check, so a length of 0 returns an empty array for any
        // valid pos.
        if (length == 0) {
            return new byte[0];
        }
        if (length < 0) {
            String errorMsg = "Invalid arguments 'length' = " + length + ", length cannot be negative.";
            LOGGER.error(errorMsg);
            throw new PSQLException(errorMsg, PSQLState.INVALID_PARAMETER_VALUE);
        }
        // A start past the stored length returns null rather than throwing. For example, with len
        // 5, pos 6 returns null, while pos 5 with length 10 still reaches getBytesWithValidParams.
        if (pos > len) {
            return null;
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
        isValid();
        if (start < 1) {
            String errorMsg = "Invalid arguments 'start' = " + start + ", start cannot be less than 1.";
            LOGGER.error(errorMsg);
            throw new PSQLException(errorMsg, PSQLState.INVALID_PARAMETER_VALUE);
        }
        if (pattern == null || pattern.length == 0) {
            return -1;
        }
        return super.position(pattern, start);
    }

    @Override
    public long position(Blob pattern, long start) throws SQLException {
        return super.position(pattern, start);
    }

    @Override
    public int setBytes(long pos, byte[] bytes) throws SQLException {
        isValid();
        // A null array becomes length 0, which the four-argument overload turns into a return
        // value of 0.
        return setBytes(pos, bytes, 0, bytes != null ? bytes.length : 0);
    }

    @Override
    public int setBytes(long pos, byte[] bytes, int offset, int length) throws SQLException {
        isValid();
        // Null is treated as an empty array, so the offset checks below compare against 0.
        byte[] insertBytes = (bytes == null) ? new byte[0] : bytes;
        if (pos < 1) {
            String errorMsg = "Invalid arguments 'pos' = " + pos + ", position cannot be less than 1.";
            LOGGER.error(errorMsg);
            throw new PSQLException(errorMsg, PSQLState.INVALID_PARAMETER_VALUE);
        }
        // This check comes before the offset checks, so a zero or negative length returns 0 even
        // when the offset is bad (offset -5 with length 0 returns 0).
        if (length < 1) {
            return 0;
        }
        if (offset < 0 || offset > insertBytes.length) {
            String errorMsg = "Invalid 'offset' = " + offset + " in byte array set.";
            LOGGER.error(errorMsg);
            throw new PSQLException(errorMsg, PSQLState.INVALID_PARAMETER_VALUE);
        }
        // For a 10-byte array, offset 8 with length 3 sums to 11, which exceeds 10 and throws,
        // while length 2 passes.
        if (offset + length > insertBytes.length) {
            String errorMsg = "Invalid arguments 'offset' = " + offset + " and 'length' = " + length +
                    ", cannot have combined offset and length that is greater that the Blob buffer.";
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
