/*
 * Maps Java value classes to shared Accessor instances, filled once in the static initializer and
 * then only read through getAccessor. A caller passes the exact Class of the value it wants and
 * gets back the single registered Accessor for that class.
 */
package com.huawei.gaussdb.jdbc.jdbc.dataaccessor;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.UUID;

public class AccessorFactory {

    /**
     * Holds one Accessor per key, and every caller shares it; entries are added only in the static
     * block below.
     */
    private static final HashMap<Class<?>, Accessor> type2Accessor = new HashMap<Class<?>, Accessor>();

    static {
        type2Accessor.put(Boolean.class, new BooleanAccessor());
        type2Accessor.put(Byte.class, new ByteAccessor());
        type2Accessor.put(Short.class, new ShortAccessor());
        type2Accessor.put(Integer.class, new IntegerAccessor());
        type2Accessor.put(Long.class, new LongAccessor());
        type2Accessor.put(BigInteger.class, new BigIntegerAccessor());
        type2Accessor.put(Float.class, new FloatAccessor());
        type2Accessor.put(Double.class, new DoubleAccessor());
        type2Accessor.put(BigDecimal.class, new BigDecimalAccessor());
        type2Accessor.put(String.class, new StringAccessor());
        type2Accessor.put(Clob.class, new ClobAccessor());
        type2Accessor.put(Blob.class, new BlobAccessor());
        // java.sql.Date, Time and Timestamp extend java.util.Date, but each has its own entry, so
        // each resolves to its own accessor rather than to JavaUtilDateAccessor.
        type2Accessor.put(Date.class, new DateAccessor());
        type2Accessor.put(Time.class, new TimeAccessor());
        type2Accessor.put(Timestamp.class, new TimestampAccessor());
        type2Accessor.put(java.util.Date.class, new JavaUtilDateAccessor());
        type2Accessor.put(UUID.class, new UUIDAccessor());
        type2Accessor.put(SQLXML.class, new SQLXMLAccessor());
        type2Accessor.put(Array.class, new ArrayAccessor());
    }

    /**
     * The lookup matches the exact class only: a subclass or an implementation class of an
     * interface such as Clob or Array finds no entry, and any unregistered class, or null, yields
     * null.
     */
    public static Accessor getAccessor(Class<?> type) {
        return type2Accessor.get(type);
    }
}
