/*
 * Adjusts the parent PGClob's operations on buf, len and clob so that out-of-range reads are
 * lenient. A substring is cut off at the end of buf, and a read or search that starts past the end
 * returns "" or -1. Searches that pass the checks are forwarded to positionCompatible. setString
 * validates through checkSetStringParameterValid, builds the new array with setStringToBuf, fills
 * any gap with spaces, and then replaces buf, clears clob and resets len so the three agree. Most
 * errors are logged and raised as a PSQLException with INVALID_PARAMETER_VALUE, but a substring
 * bounds failure becomes a plain SQLException.
 */
package com.huawei.gaussdb.jdbc.core.types;

import com.huawei.gaussdb.jdbc.core.BaseConnection;
import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;
import com.huawei.gaussdb.jdbc.util.PSQLException;
import com.huawei.gaussdb.jdbc.util.PSQLState;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * The clob implementation with its own handling of wrong parameters.
 */
public class ClobA extends PGClob {
    private static Log LOGGER = Logger.getLogger(ClobA.class.getName());

    /**
     * Create clob A.
     *
     * @param connection input connection
     */
    public ClobA(BaseConnection connection) {
        super(connection);
    }

    @Override
    public long length() throws SQLException {
        isValid();
        return super.length();
    }

    @Override
    public String getSubString(long pos, int length) throws SQLException {
        isValid();
        if (pos < 1) {
            String errorMsg = "Invalid position in SerialClob object set.";
            LOGGER.error(errorMsg);
            throw new PSQLException(errorMsg, PSQLState.INVALID_PARAMETER_VALUE);
        }
        // A start past the end returns "" instead of failing; for example, pos 6 on a 5-character
        // clob gives "".
        if (length == 0 || pos > length()) {
            return "";
        }
        long realPos = pos - 1;
        int actualLength = length;
        // A request that runs past the end is shortened. With 10 chars, pos 8 and length 5 give
        // realPos 7, and since 12 > 10, actualLength is 3, so characters 8 to 10 are returned.
        if (length + realPos > buf.length) {
            actualLength = buf.length - (int) realPos;
        }
        try {
            return new String(buf, (int) realPos, actualLength);
        } catch (StringIndexOutOfBoundsException e) {
            String errorMsg = "StringIndexOutOfBoundsException: " + e.getMessage() + ".";
            LOGGER.error(errorMsg);
            throw new SQLException(errorMsg);
        }
    }

    @Override
    public Reader getCharacterStream() throws SQLException {
        return super.getCharacterStream();
    }

    @Override
    public InputStream getAsciiStream() throws SQLException {
        isValid();
        if (buf != null) {
            // The characters are encoded as UTF-8, so a non-ASCII character produces more than one
            // byte in the stream.
            return new ByteArrayInputStream(String.valueOf(buf).getBytes(StandardCharsets.UTF_8));
        }
        return null;
    }

    @Override
    public long position(String searchstr, long start) throws SQLException {
        isValid();
        // These early returns come before the start check, so start 0 with an empty search string
        // returns -1 instead of throwing.
        if (start > len || "".equals(searchstr)) {
            return -1;
        }
        if (start < 1) {
            String errorMsg = "The 'start' should not < 1.";
            LOGGER.error(errorMsg);
            throw new PSQLException(errorMsg, PSQLState.INVALID_PARAMETER_VALUE);
        }
        return positionCompatible(searchstr, start);
    }

    @Override
    public long position(Clob searchstr, long start) throws SQLException {
        if (searchstr == null) {
            String errorMsg = "The 'searchstr' should not be null.";
            LOGGER.error(errorMsg);
            throw new PSQLException(errorMsg, PSQLState.INVALID_PARAMETER_VALUE);
        }
        // The whole search clob is read as one string through getSubString(1, length), and its
        // length is narrowed to int.
        return position(searchstr.getSubString(1, (int) searchstr.length()), start);
    }

    @Override
    public int setString(long pos, String str) throws SQLException {
        // A null string is replaced by "" with length 0.
        int strlen = str == null ? 0 : str.length();
        String notNullStr = str == null ? "" : str;
        return setString(pos, notNullStr, 0, strlen);
    }

    @Override
    public int setString(long pos, String str, int offset, int len) throws SQLException {
        isValid();
        checkSetStringParameterValid(pos, str, offset, len);

        // Once the shared check has passed, a negative len writes nothing and returns 0.
        if (len < 0) {
            return 0;
        }
        char[] newBuf = setStringToBuf(pos, str, offset, len);
        // Fills the gap between the old end and pos with spaces, using the old buf.length, so it
        // must run before buf is replaced. For a 3-char buf and pos 6, i takes the values 0 and 1,
        // which writes indices 3 and 4 (positions 4 and 5).
        for (int i = 0; i + buf.length < pos - 1; i++) {
            newBuf[i + buf.length] = ' ';
        }
        // Replacing buf, clearing clob and resetting len together keeps later reads consistent
        // with the new content.
        buf = newBuf;
        clob = null;
        this.len = buf.length;
        return len;
    }

    @Override
    public OutputStream setAsciiStream(long pos) throws SQLException {
        isValid();
        return super.setAsciiStream(pos);
    }

    @Override
    public Writer setCharacterStream(long pos) throws SQLException {
        isValid();
        return super.setCharacterStream(pos);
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
    public Reader getCharacterStream(long pos, long length) throws SQLException {
        // pos 0 is accepted and maps to the same start index as pos 1; only values from 1 upward
        // are shifted down by one.
        if (pos < 0 || pos > len) {
            String errorMsg = "Invalid position in Clob object set.";
            LOGGER.error(errorMsg);
            throw new PSQLException(errorMsg, PSQLState.INVALID_PARAMETER_VALUE);
        }
        long realPos = pos;
        if (pos != 0) {
            realPos -= 1;
        }
        checkCharacterStreamInputLegal(realPos, length);
        return new CharArrayReader(buf, (int) realPos, (int) length);
    }

    @Override
    public Clob getClob() {
        return super.getClob();
    }

    @Override
    public void setClob(Clob clob) {
        super.setClob(clob);
    }
}
