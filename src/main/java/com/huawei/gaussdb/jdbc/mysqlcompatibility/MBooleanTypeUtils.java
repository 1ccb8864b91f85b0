/*
 * Converts a value to boolean by picking a helper from the value's runtime type. A Boolean is
 * returned as is. A number is true when it is positive or exactly -1. A string is first matched
 * against fixed true and false words, and otherwise parsed as a double and judged by the same
 * numeric rule. Any other input, including null, raises a PSQLException with state CANNOT_COERCE.
 */
package com.huawei.gaussdb.jdbc.mysqlcompatibility;

import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;
import com.huawei.gaussdb.jdbc.util.GT;
import com.huawei.gaussdb.jdbc.util.PSQLException;
import com.huawei.gaussdb.jdbc.util.PSQLState;

import java.math.BigDecimal;
import java.sql.SQLException;

public class MBooleanTypeUtils {
    private static final Log LOGGER = Logger.getLogger(MBooleanTypeUtils.class.getName());
    /**
     * Used only by fromDec, through compareTo.
     */
    private static final BigDecimal BIG_DECIMAL_ZERO = BigDecimal.valueOf(0);
    private static final BigDecimal BIG_DECIMAL_NEG_ONE = BigDecimal.valueOf(-1);

    private MBooleanTypeUtils() {
    }

    /**
     * The instanceof checks are tried in order, so the first matching class wins. A null value
     * matches none of them and reaches the final throw, with its message rendered as "null".
     */
    public static boolean castToBoolean(Object in) throws SQLException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Cast to boolean: \"" + in + "\"");
        }
        if (in instanceof Boolean) {
            return fromBoolean((Boolean) in);
        }
        if (in instanceof Integer) {
            return fromInt((Integer) in);
        }
        if (in instanceof Long) {
            return fromLong((Long) in);
        }
        if (in instanceof Float) {
            return fromFloat((Float) in);
        }
        if (in instanceof Double) {
            return fromDouble((Double) in);
        }
        if (in instanceof BigDecimal) {
            return fromDec((BigDecimal) in);
        }
        if (in instanceof String) {
            return fromString((String) in);
        }
        throw new PSQLException(String.format("Cannot cast to boolean: %s", in), PSQLState.CANNOT_COERCE);
    }

    private static boolean fromDec(BigDecimal in) {
        // compareTo ignores scale, so -1.00 counts as -1 and gives true. 0.5 gives true, while 0
        // and -2 give false.
        return in.compareTo(BIG_DECIMAL_ZERO) > 0 || in.compareTo(BIG_DECIMAL_NEG_ONE) == 0;
    }

    private static boolean fromDouble(Double in) {
        // NaN fails both comparisons and gives false; -0.5 and 0 also give false.
        return in == -1 || in > 0;
    }

    private static boolean fromFloat(Float in) {
        return in == -1 || in > 0;
    }

    private static boolean fromLong(Long in) {
        return in == -1 || in > 0;
    }

    private static boolean fromInt(Integer in) {
        return in == -1 || in > 0;
    }

    private static boolean fromBoolean(Boolean isBoolean) {
        return isBoolean;
    }

    private static boolean fromString(String in) throws PSQLException {
        // Only the trimmed text is matched against the word lists, ignoring case, so " Yes " gives
        // true and "OFF" gives false.
        String val = in.trim();
        if (isTrueString(val)) {
            return true;
        }
        if (isFalseString(val)) {
            return false;
        }
        try {
            // Strings that match no word land here: "2.5" and "-1" give true, "0" gives false, and
            // "abc" throws.
            final double doubleVal = Double.parseDouble(in);
            return doubleVal == -1 || doubleVal > 0;
        } catch (NumberFormatException ex) {
            throw cannotCoerceException(in, ex);
        }
    }

    private static boolean isTrueString(String val) {
        return "true".equalsIgnoreCase(val)
                || "t".equalsIgnoreCase(val)
                || "yes".equalsIgnoreCase(val)
                || "y".equalsIgnoreCase(val)
                || "on".equalsIgnoreCase(val);
    }

    private static boolean isFalseString(String val) {
        return "false".equalsIgnoreCase(val)
                || "f".equalsIgnoreCase(val)
                || "no".equalsIgnoreCase(val)
                || "n".equalsIgnoreCase(val)
                || "off".equalsIgnoreCase(val);
    }

    /**
     * Logs at debug level and returns the exception rather than throwing it, so the caller throws.
     * The message carries the value and the cause's message.
     */
    private static PSQLException cannotCoerceException(Object value, Exception ex) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Cannot cast to boolean: \"" + value + "\"");
        }
        return new PSQLException(
                GT.tr(
                        "Cannot cast to boolean: \"{0}\", errorMessage: {1}",
                        String.valueOf(value), ex.getMessage()),
                PSQLState.CANNOT_COERCE);
    }
}
