package com.huawei.gaussdb.jdbc.util;

import java.math.BigDecimal;

/**
 * NumericConverter util gets num and varifying size.
 *
 */

public class NumericConverter {
    /**
     * Bounds for range checks before narrowing. compareTo ignores scale, so 127.00 counts as
     * inside byte range.
     */
    private static final BigDecimal BIG_DECIMAL_MAX_LONG = BigDecimal.valueOf(Long.MAX_VALUE);
    private static final BigDecimal BIG_DECIMAL_MIN_LONG = BigDecimal.valueOf(Long.MIN_VALUE);
    private static final BigDecimal BIG_DECIMAL_MAX_INT = BigDecimal.valueOf(Integer.MAX_VALUE);
    private static final BigDecimal BIG_DECIMAL_MIN_INT = BigDecimal.valueOf(Integer.MIN_VALUE);
    private static final BigDecimal BIG_DECIMAL_MAX_SHORT = BigDecimal.valueOf(Short.MAX_VALUE);
    private static final BigDecimal BIG_DECIMAL_MIN_SHORT = BigDecimal.valueOf(Short.MIN_VALUE);
    private static final BigDecimal BIG_DECIMAL_MAX_BYTE = BigDecimal.valueOf(Byte.MAX_VALUE);
    private static final BigDecimal BIG_DECIMAL_MIN_BYTE = BigDecimal.valueOf(Byte.MIN_VALUE);

    private static final Long LONG_MAX_INT = Long.valueOf(Integer.MAX_VALUE);
    private static final Long LONG_MIN_INT = Long.valueOf(Integer.MIN_VALUE);
    private static final Long LONG_MAX_SHORT = Long.valueOf(Short.MAX_VALUE);
    private static final Long LONG_MIN_SHORT = Long.valueOf(Short.MIN_VALUE);
    private static final Long LONG_MAX_BYTE = Long.valueOf(Byte.MAX_VALUE);
    private static final Long LONG_MIN_BYTE = Long.valueOf(Byte.MIN_VALUE);


    private static final Integer INT_MAX_SHORT = Integer.valueOf(Short.MAX_VALUE);
    private static final Integer INT_MIN_SHORT = Integer.valueOf(Short.MIN_VALUE);
    private static final Integer INT_MAX_BYTE = Integer.valueOf(Byte.MAX_VALUE);
    private static final Integer INT_MIN_BYTE = Integer.valueOf(Byte.MIN_VALUE);

    /**
     * The function of getting Long value.
     *
     * @param value Long value
     * @return long long value
     * @throws PSQLException if something wrong happens
     */
    public static long getLong(Object value) throws PSQLException {
        // Null maps to 0 in every getter, so a missing value cannot be told apart from zero.
        if (value == null) {
            return 0L;
        }

        // Only BigDecimal is range-checked. Any other type is cast directly, so here anything but
        // Long throws ClassCastException.
        if (value instanceof BigDecimal) {
            return toLong((BigDecimal) value);
        }

        return (Long) value;
    }

    /**
     * The function of getting int value.
     *
     * @param value int value
     * @return int int value
     * @throws PSQLException if something wrong happens
     */
    public static int getInt(Object value) throws PSQLException {
        if (value == null) {
            return 0;
        }

        if (value instanceof BigDecimal) {
            return toInt((BigDecimal) value);
        }

        return (Integer) value;
    }

    /**
     * The function of getting short value.
     *
     * @param value short value
     * @return short short value
     * @throws PSQLException if something wrong happens
     */
    public static short getShort(Object value) throws PSQLException {
        if (value == null) {
            return 0;
        }

        if (value instanceof BigDecimal) {
            return toShort((BigDecimal) value);
        }

        // A non-BigDecimal must be an Integer. It goes through the same range check, so 40000
        // is rejected.
        return toShort(BigDecimal.valueOf((Integer) value));
    }

    /**
     * The function of getting byte value.
     *
     * @param value byte value
     * @return byte byte value
     * @throws PSQLException if something wrong happens
     */
    public static byte getByte(Object value) throws PSQLException {
        if (value == null) {
            return 0;
        }

        if (value instanceof BigDecimal) {
            return toByte((BigDecimal) value);
        }

        // Same for bytes: the value is range-checked, e.g. 200 is rejected.
        return toByte(BigDecimal.valueOf((Integer) value));
    }

    private static long toLong(BigDecimal value) throws PSQLException {
        // The check comes first because longValue() would otherwise keep the low-order bits
        // silently. Fractions inside the range are truncated toward zero (9.99 gives 9), while
        // 127.5 is rejected for byte.
        if (value.compareTo(BIG_DECIMAL_MIN_LONG) < 0 || value.compareTo(BIG_DECIMAL_MAX_LONG) > 0) {
            ExceptionUtil.logAndThrowPSQLException(new PSQLException(GT.tr("NUMERIC_VALUE_OUT_OF_RANGE", "long", value),
                PSQLState.NUMERIC_VALUE_OUT_OF_RANGE));
            // Required for compilation, since the compiler does not know the call above throws.
            return 0L;
        }
        return value.longValue();
    }

    private static int toInt(BigDecimal value) throws PSQLException {
        if (value.compareTo(BIG_DECIMAL_MIN_INT) < 0 || value.compareTo(BIG_DECIMAL_MAX_INT) > 0) {
            ExceptionUtil.logAndThrowPSQLException(new PSQLException(GT.tr("NUMERIC_VALUE_OUT_OF_RANGE", "int", value),
                PSQLState.NUMERIC_VALUE_OUT_OF_RANGE));
            return 0;
        }
        return value.intValue();
    }

    private static short toShort(BigDecimal value) throws PSQLException {
        if (value.compareTo(BIG_DECIMAL_MIN_SHORT) < 0 || value.compareTo(BIG_DECIMAL_MAX_SHORT) > 0) {
            ExceptionUtil.logAndThrowPSQLException(new PSQLException(GT.tr("NUMERIC_VALUE_OUT_OF_RANGE", "short", value),
                PSQLState.NUMERIC_VALUE_OUT_OF_RANGE));
            return 0;
        }
        return value.shortValue();
    }

    private static byte toByte(BigDecimal value) throws PSQLException {
        if (value.compareTo(BIG_DECIMAL_MIN_BYTE) < 0 || value.compareTo(BIG_DECIMAL_MAX_BYTE) > 0) {
            ExceptionUtil.logAndThrowPSQLException(new PSQLException(GT.tr("NUMERIC_VALUE_OUT_OF_RANGE", "byte", value),
                PSQLState.NUMERIC_VALUE_OUT_OF_RANGE));
            return 0;
        }
        return value.byteValue();
    }
}
