package stubs.tdengine;

import org.h2.api.Aggregate;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * Part of the TDengine stand-in: TDengine's functions as H2 functions and aggregates (first/last by time,
 * epoch-millisecond conversions, TO_ISO8601).
 */
public final class TdFunctions {
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    private TdFunctions() {
    }

    /** Epoch milliseconds as a timestamp. */
    public static Timestamp ts(long millis) {
        return new Timestamp(millis);
    }

    /** A timestamp as epoch milliseconds. */
    public static Long ms(Timestamp time) {
        return time == null ? null : time.getTime();
    }

    /** TO_ISO8601(ts, tz): the time as ISO-8601 text in the given zone ('Z' or an offset such as '+08:00'). */
    public static String toIso8601(Timestamp time, String zone) {
        if (time == null) {
            return null;
        }
        ZoneOffset offset = zone == null || zone.equalsIgnoreCase("Z") ? ZoneOffset.UTC : ZoneOffset.of(zone);
        // The fraction always has three digits, while TDengine's TO_ISO8601 follows the database's
        // timestamp precision and gives six or nine digits for microsecond or nanosecond
        // databases.
        return ISO.format(time.toInstant().atOffset(offset));
    }

    static long millis(Object time) {
        if (time instanceof Timestamp) {
            return ((Timestamp) time).getTime();
        }
        if (time instanceof LocalDateTime) {
            return ((LocalDateTime) time).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        }
        if (time instanceof Instant) {
            return ((Instant) time).toEpochMilli();
        }
        return ((Number) time).longValue();
    }

    /** first(x): the non-null x with the earliest time; called as FIRST_TD(x, time). */
    public static class First implements Aggregate {
        private Object best;
        private long bestTime;

        @Override
        public int getInternalType(int[] inputTypes) {
            return inputTypes[0];
        }

        @Override
        public void add(Object value) {
            Object[] pair = (Object[]) value;
            if (pair[0] != null && pair[1] != null) {
                long time = millis(pair[1]);
                if (best == null || better(time, bestTime)) {
                    best = pair[0];
                    bestTime = time;
                }
            }
        }

        boolean better(long time, long current) {
            return time < current;
        }

        @Override
        public Object getResult() {
            return best;
        }
    }

    /** last(x): the non-null x with the latest time; called as LAST_TD(x, time). */
    public static class Last extends First {
        @Override
        boolean better(long time, long current) {
            return time >= current;
        }
    }
}
