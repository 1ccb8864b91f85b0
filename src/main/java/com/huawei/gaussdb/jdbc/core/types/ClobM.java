/*
 * Applies stricter checks to the parent PGClob's buffer operations. A substring must lie wholly
 * inside the clob, a search may start at most one past the end, and setString may begin at most
 * one character past buf. A null buf makes reads return null and searches return -1. Errors are
 * raised as a PSQLException with INVALID_PARAMETER_VALUE, or through
 * ExceptionUtil.logAndThrowSQLException for substring range failures. A successful write replaces
 * buf, clears clob and resets len.
 */
package com.huawei.gaussdb.jdbc.core.types;

import com.huawei.gaussdb.jdbc.core.BaseConnection;
import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;
import com.huawei.gaussdb.jdbc.util.ExceptionUtil;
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
public class ClobM extends PGClob {
    private static Log LOGGER = Logger.getLogger(ClobM.class.getName());

    /**
     * Create clob M.
     *
     * @param connection input connection
     */
    public ClobM(BaseConnection connection) {
        super(connection);
    }

    @Override
    public String getSubString(long pos, int length) throws SQLException {
        if (pos < 1) {
            String errorMsg = "Parameter 'pos' should not < 1.";
            LOGGER.error(errorMsg);
            throw new PSQLException(errorMsg, PSQLState.INVALID_PARAMETER_VALUE);
        }
        // The pos check runs first, so pos 0 throws even when buf is null.
        if (buf == null) {
            return null;
        }
        // The substring must end inside the clob. With a length of 10, pos 8 and length 3 end at
        // 10 and pass, while length 4 ends at 11 and is reported.
        if (pos - 1 + length > this.length()) {
            ExceptionUtil.logAndThrowSQLException(new SQLException("Invalid position and substring length"));
        }
        try {
            return new String(buf, (int) pos - 1, length);
        } catch (StringIndexOutOfBoundsException e) {
            ExceptionUtil.logAndThrowSQLException(new SQLException("StringIndexOutOfBoundsException: " + e.getMessage()));
        }
        // This is reached only if logAndThrowSQLException returns without throwing.
        return null;
    }

    @Override
    public Reader getCharacterStream() throws SQLException {
        if (buf == null) {
            return null;
        }
        return super.getCharacterStream();
    }

    @Override
    public InputStream getAsciiStream() throws SQLException {
        if (buf == null) {
            return null;
        }
        return new ByteArrayInputStream(String.valueOf(buf).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public long position(String searchstr, long start) throws SQLException {
        if (start < 1) {
            String errorMsg = "The 'start' should not < 1.";
            LOGGER.error(errorMsg);
            throw new PSQLException(errorMsg, PSQLState.INVALID_PARAMETER_VALUE);
        }
        if (buf == null) {
            return -1;
        }
        // A search may start just after the end: with len 5, start 6 is allowed and start 7
        // throws.
        if (start > len + 1) {
            String errorMsg = "Parameter 'start' should not > clob.length() + 1.";
            LOGGER.error(errorMsg);
            throw new PSQLException(errorMsg, PSQLState.INVALID_PARAMETER_VALUE);
        }
        // An empty search string matches at start itself; for example, start 6 on a 5-character
        // clob returns 6.
        if ("".equals(searchstr)) {
            return start;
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
        return position(searchstr.getSubString(1, (int) searchstr.length()), start);
    }

    @Override
    public int setString(long pos, String str) throws SQLException {
        int strlen = str == null ? 0 : str.length();
        // A null string is passed on as null with length 0, not replaced by "".
        return setString(pos, str, 0, strlen);
    }

    @Override
    public int setString(long pos, String str, int offset, int len) throws SQLException {
        checkSetStringParameterValid(pos, str, offset, len);
        // A write may start at most one character past the end: with a 5-char buf, pos 6 appends
        // and pos 7 throws.
        if (pos - 1 > buf.length) {
            String errorMsg = String.format("Parameter 'pos' [%s] can not over the buf length [%s].", pos, buf.length);
            LOGGER.error(errorMsg);
            throw new PSQLException(errorMsg, PSQLState.INVALID_PARAMETER_VALUE);
        }
        if (len < 0) {
            String errorMsg = "Parameter 'len' should not be < 0.";
            LOGGER.error(errorMsg);
            throw new PSQLException(errorMsg, PSQLState.INVALID_PARAMETER_VALUE);
        }
        // The new array replaces buf, and clob and len are reset so they agree with it.
        buf = setStringToBuf(pos, str, offset, len);
        clob = null;
        this.len = buf.length;
        return len;
    }

    @Override
    public OutputStream setAsciiStream(long pos) throws SQLException {
        return super.setAsciiStream(pos);
    }

    @Override
    public Writer setCharacterStream(long pos) throws SQLException {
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
        // Unlike the zero-based handling elsewhere, pos must be between 1 and len, so pos 0 is
        // rejected.
        if (pos < 1 || pos > len) {
            String errorMsg = "Invalid position in Clob object set.";
            LOGGER.error(errorMsg);
            throw new PSQLException(errorMsg, PSQLState.INVALID_PARAMETER_VALUE);
        }
        long realPos = pos - 1;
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
