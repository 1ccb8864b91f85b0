/*
 * Reads column values for connections in MySQL compatibility mode by overriding the getters of the
 * base result set. Each public getter first validates the column with checkResultSet. When
 * wasNullFlag is set it returns null or false; otherwise it converts the current row's raw bytes
 * (this_row) using the column's Field metadata. Timestamp and big-integer results depend on the
 * column's type name, and timestamps also on the connection's compatibility tags. Debug logging
 * brackets each call, prefixed with the connection's socket address.
 */
package com.huawei.gaussdb.jdbc.jdbc;

import com.huawei.gaussdb.jdbc.compatibility.m.MBooleanTypeUtils;
import com.huawei.gaussdb.jdbc.core.BaseStatement;
import com.huawei.gaussdb.jdbc.core.Field;
import com.huawei.gaussdb.jdbc.core.Query;
import com.huawei.gaussdb.jdbc.core.ResultCursor;
import com.huawei.gaussdb.jdbc.core.types.PGBlob;
import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;
import com.huawei.gaussdb.jdbc.util.MySqlCompatibilityTag;

import java.math.BigInteger;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

/**
 * All state, such as fields, this_row, wasNullFlag, maxFieldSize and connection, is inherited from
 * the base result set; this class only changes conversions.
 */
class MResultSet extends PgResultSet {

    private static final String M_DATETIME = "datetime";

    private static final String M_UINT8 = "uint8";

    private static final Log LOGGER = Logger.getLogger(MResultSet.class.getName());

    MResultSet(Query originalQuery, BaseStatement statement, Field[] fields,
            List<byte[][]> tuples, ResultCursor cursor, int maxRows, int maxFieldSize,
            int rsType, int rsConcurrency, int rsHoldability) throws SQLException {
        super(originalQuery, statement, fields, tuples, cursor, maxRows, maxFieldSize, rsType, rsConcurrency, rsHoldability);
    }

    @Override
    protected int getScale(int columnIndex) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("[" + connection.getSocketAddress() + "] Method getScale columnIndex=" + columnIndex + ".");
        }
        int retValue;
        int mod = fields[columnIndex - 1].getMod();
        // A modifier of -1 returns -1 directly instead of being decoded.
        if (mod == -1) {
            retValue = -1;
        } else {
            // Subtracts 4 from the modifier and keeps the five bits 18 to 22, so the result ranges
            // from 0 to 31. For example, mod = 4 + (2 << 18) = 524292 gives (524288 & 0x7c0000) >>
            // 18 = 2.
            retValue = ((mod - 4) & 0x7c0000) >> 18;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("[" + connection.getSocketAddress() + "] Method getScale return value=" + retValue + ".");
        }
        return retValue;
    }

    @Override
    protected Object getDefaultTimestamp(int columnIndex) throws SQLException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("[" + connection.getSocketAddress() + "] Method getDefaultTimestamp columnIndex=" + columnIndex
                    + ".");
        }
        // With the SET_DATETIME tag every column yields a Timestamp. Without it, only columns
        // whose type name is "datetime" are turned into a LocalDateTime, and other types stay a
        // Timestamp.
        return connection.getMySqlCompatibilityTags().contains(MySqlCompatibilityTag.SET_DATETIME)
                ? getTimestamp(columnIndex, null)
                : (M_DATETIME.equals(getPGType(columnIndex))
                        ? getTimestamp(columnIndex, null).toLocalDateTime() : getTimestamp(columnIndex, null));
    }

    @Override
    public Blob getBlob(int columnIndex) throws SQLException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("[" + connection.getSocketAddress() + "] Method getBlob columnIndex=" + columnIndex + ".");
        }
        checkResultSet(columnIndex);
        if (wasNullFlag) {
            return null;
        }
        // The blob comes from the connection and receives the whole raw value at position 1, since
        // blob positions start at 1. Unlike getBytes, maxFieldSize is not applied here.
        Blob retValue = connection.createBlob();
        retValue.setBytes(1, this_row[columnIndex - 1]);
        return retValue;
    }

    @Override
    public boolean getBoolean(int columnIndex) throws SQLException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("[" + connection.getSocketAddress() + "] Method getBoolean columnIndex=" + columnIndex + ".");
        }
        checkResultSet(columnIndex);
        if (wasNullFlag) {
            return false;
        }
        int sqlType = getSQLType(columnIndex);
        boolean retValue;
        // BIT and BOOLEAN columns are decoded from their text form. Any other type is first
        // converted to its Java object, and that object is then cast to boolean.
        if (sqlType == Types.BIT || sqlType == Types.BOOLEAN) {
            retValue = MBooleanTypeUtils.castToBoolean(
                    getString(this_row[columnIndex - 1], fields[columnIndex - 1]));
        } else {
            Object value = internalGetObject(columnIndex, fields[columnIndex - 1]);
            retValue = MBooleanTypeUtils.castToBoolean(value);
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("[" + connection.getSocketAddress() + "] Method getBoolean return value=" + retValue + ".");
        }
        return retValue;
    }

    @Override
    public byte[] getBytes(int columnIndex) throws SQLException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("[" + connection.getSocketAddress() + "] Method getBytes columnIndex=" + columnIndex + ".");
        }
        checkResultSet(columnIndex);
        if (wasNullFlag) {
            return null;
        }
        byte[] data = this_row[columnIndex - 1];
        // A maxFieldSize of 0 or less means no limit. For example, with a limit of 4 and a 10-byte
        // value, only the first 4 bytes are copied into a new array. Within the limit, the row's
        // own array is returned.
        if (maxFieldSize > 0 && data.length > maxFieldSize) {
            byte[] retData = new byte[maxFieldSize];
            System.arraycopy(data, 0, retData, 0, maxFieldSize);
            return retData;
        }
        return data;
    }

    @Override
    public Object getObject(int columnIndex) throws SQLException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("[" + connection.getSocketAddress() + "] Method getObject columnIndex=" + columnIndex + ".");
        }
        checkResultSet(columnIndex);
        if (wasNullFlag) {
            return null;
        }
        Field field = fields[columnIndex - 1];
        // Setting the flag makes a later wasNull() report true for a column that has no metadata.
        if (field == null) {
            wasNullFlag = true;
            return null;
        }
        // Blob types and multi-bit BIT columns are returned as raw bytes
        if (PGBlob.BLOB_SET.contains(getPGType(columnIndex))
                || (getSQLType(columnIndex) == Types.BIT && field.getMod() != 1)) {
            return this_row[columnIndex - 1];
        }
        // The generic conversion is tried first. Only when it yields null does the connection
        // build the object from the type name and the column's text.
        Object retValue = internalGetObject(columnIndex, field);
        if (retValue != null) {
            return retValue;
        }
        retValue = connection.getObject(getPGType(columnIndex), getString(columnIndex), null, field);
        return retValue;
    }

    @Override
    public String getString(int columnIndex) throws SQLException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("[" + connection.getSocketAddress() + "] Method getString columnIndex=" + columnIndex + ".");
        }
        checkResultSet(columnIndex);
        if (wasNullFlag) {
            return null;
        }
        String retVal;
        Field field = fields[columnIndex - 1];
        // 700 = float4, 701 = float8
        if (field.getOID() == 700) {
            // Float columns are rendered through getFloat and String.valueOf, so the text follows
            // Java's formatting rather than the raw server text. Float8 columns likewise go
            // through getDouble.
            retVal = String.valueOf(getFloat(columnIndex));
        } else if (field.getOID() == 701) {
            retVal = String.valueOf(getDouble(columnIndex));
        } else {
            // All other types are decoded from the raw bytes using the field's metadata.
            retVal = getString(this_row[columnIndex - 1], field);
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("[" + connection.getSocketAddress() + "] Method getString return value=" + retVal + ".");
        }
        return retVal;
    }

    @Override
    protected Number getBigInt(int columnIndex) throws SQLException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("[" + connection.getSocketAddress() + "] Method getBigInt columnIndex=" + columnIndex + ".");
        }
        // A "uint8" column can hold values above Long.MAX_VALUE, such as 18446744073709551615, so
        // it is parsed from its text as a BigInteger. Every other type goes through getLong.
        Number retValue = M_UINT8.equals(getPGType(columnIndex))
                ? new BigInteger(getString(columnIndex))
                : getLong(columnIndex);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("[" + connection.getSocketAddress() + "] Method getBigInt return value=" + retValue + ".");
        }
        return retValue;
    }
}
