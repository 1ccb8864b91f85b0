/*
 * Converts a JDBC parameter value to a boolean under one fixed rule set. Boolean values pass
 * through unchanged. Integer, Long, Float, Double and BigDecimal values count as true when they
 * equal -1 or are greater than zero. Strings are first matched against yes/no style keywords, then
 * parsed as a number under the same numeric rule. castToBoolean dispatches on the runtime type to
 * one private converter per type, and rejects every other type, including null, with a
 * CANNOT_COERCE error.
 */
package com.huawei.gaussdb.jdbc.compatibility.m;

import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;
import com.huawei.gaussdb.jdbc.util.ExceptionUtil;
import com.huawei.gaussdb.jdbc.util.GT;
import com.huawei.gaussdb.jdbc.util.PSQLException;
import com.huawei.gaussdb.jdbc.util.PSQLState;

import java.math.BigDecimal;
import java.sql.SQLException;

public class MBooleanTypeUtils {
    private static final Log LOGGER = Logger.getLogger(MBooleanTypeUtils.class.getName());

    /**
     * Compared only through compareTo in fromDec, so the scale of the input does not affect the
     * result.
     */
    private static final BigDecimal BIG_DECIMAL_ZERO = BigDecimal.valueOf(0);

    private static final BigDecimal BIG_DECIMAL_NEG_ONE = BigDecimal.valueOf(-1);

    // no instance is allowed
    private MBooleanTypeUtils() {
    }

    /**
     * Cast an object parameter to boolean.
     *
     * @param in an In parameter object
     * @return the cast result
     * @throws SQLException if meet exception
     */
    public static boolean castToBoolean(Object in) throws SQLException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Cast to boolean: \"" + String.valueOf(in) + "\".");
        }
        // Checks run in this order; null matches no instanceof test and, like Short, Byte or any
        // other type, falls through to the error below.
        if (in instanceof Boolean) {
            return fromBoolean((Boolean) in);
        } else if (in instanceof Integer) {
            return fromInt((Integer) in);
        } else if (in instanceof Long) {
            return fromLong((Long) in);
        } else if (in instanceof Float) {
            return fromFloat((Float) in);
        } else if (in instanceof Double) {
            return fromDouble((Double) in);
        } else if (in instanceof BigDecimal) {
            return fromDec((BigDecimal) in);
        } else if (in instanceof String) {
            return fromString((String) in);
        }
        ExceptionUtil.logAndThrowPSQLException(new PSQLException(
                String.format("Cannot cast to boolean: %s", in),
                PSQLState.CANNOT_COERCE));
        return false;
    }

    private static boolean fromDec(BigDecimal in) {
        // compareTo ignores scale, so -1.00 counts as -1 and gives true, 0.001 is above zero and
        // gives true, while 0.00 and -2 give false.
        return in.compareTo(BIG_DECIMAL_ZERO) > 0 || in.compareTo(BIG_DECIMAL_NEG_ONE) == 0;
    }

    private static boolean fromDouble(Double in) {
        // Example: -1.0 and 0.1 give true; 0.0, -0.5 and NaN give false, since NaN fails both
        // comparisons.
        return in == -1 || in > 0.0;
    }

    private static boolean fromFloat(Float in) {
        return in == -1 || in > 0.0f;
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
        // Trimming lets " Yes " match the keyword lists, and the keyword checks ignore case.
        String val = in.trim();

        if (isTrueString(val)) {
            return true;
        }

        if (isFalseString(val)) {
            return false;
        }
        try {
            // Text that is not a keyword is read as a number, so "-1" and "2.5" give true and "0"
            // gives false; "abc" throws NumberFormatException, which is wrapped below.
            double doubleVal = Double.parseDouble(in);
            return doubleVal == -1 || doubleVal > 0.0;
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
     * Builds the exception but does not throw it; the caller throws it, with the parse failure's
     * message included in the text.
     */
    private static PSQLException cannotCoerceException(Object value, Exception ex) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Cannot cast to boolean: \"" + String.valueOf(value) + "\".");
        }
        return new PSQLException(GT.tr("Cannot cast to boolean: \"{0}\", errorMessage: {1}", String.valueOf(value), ex.getMessage()),
                PSQLState.CANNOT_COERCE);
    }
}
