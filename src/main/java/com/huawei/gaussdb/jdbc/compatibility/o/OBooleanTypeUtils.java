package com.huawei.gaussdb.jdbc.compatibility.o;

import com.huawei.gaussdb.jdbc.jdbc.BooleanTypeUtil;
import com.huawei.gaussdb.jdbc.util.PSQLException;

import java.math.BigDecimal;

/**
 * Helper method type cast to boolean.
 * Numbers return false for zero and true for any non-zero value.
 */
public class OBooleanTypeUtils {

    /**
     * Use appropriate type to convert to boolean and return.
     *
     * @param in Object value to be converted to boolean
     * @param value the original value in column
     * @return boolean result
     * @throws PSQLException throws database exception
     */
    public static Boolean castToBoolean(Object in, String value) throws PSQLException {
        // BigDecimal is checked before Number so that exact comparison is used instead of
        // doubleValue(), which could round a tiny nonzero value.
        if (in instanceof BigDecimal) {
            return fromDec((BigDecimal) in);
        }

        if (in instanceof Number) {
            return fromNum((Number) in);
        }

        // Non-numeric input, null included, is delegated using the raw column text rather than in.
        return BooleanTypeUtil.castToBoolean(value);
    }

    private static boolean fromDec(final BigDecimal in) {
        return in.compareTo(BigDecimal.ZERO) != 0;
    }

    private static Boolean fromNum(final Number in) {
        // NaN is not equal to zero, so it is true; -0.0 equals zero, so it is false.
        return in.doubleValue() != 0d;
    }
}
