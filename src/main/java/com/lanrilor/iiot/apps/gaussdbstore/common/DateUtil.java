/*
 * Converts between epoch milliseconds and the time texts the stores read and write.
 * objToTimeMillis is the single entry for mixed values: numbers, Date values and LocalDateTime are
 * converted directly, and anything else goes through toTimeMillis as text, which getGaussdbTime
 * reuses for time columns. The format methods go the other way, to SQL text in the JVM's zone or
 * to UTC text, and checkTimeValid tests a converted time against half-open ranges.
 */
package com.lanrilor.iiot.apps.gaussdbstore.common;

import com.lanrilor.snest.engine.utils.Tuple;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

public class DateUtil {

    /**
     * Epoch milliseconds as yyyy-MM-dd HH:mm:ss.SSS in the JVM's time zone, the text the time-window SQL
     * compares time columns with.
     */
    public static String formatDateMilliSecond(long timeMillis) {
        // A new formatter on every call, because one SimpleDateFormat instance must not be used by
        // several threads at once.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(timeMillis));
    }

    /**
     * A time value as epoch milliseconds: a number, a Date or Timestamp, a LocalDateTime (in the JVM's time
     * zone), a digit string, ISO-8601 text with Z or an offset (TO_ISO8601 output), or Timestamp.valueOf text
     * (Timestamp.toString output). Null stays null.
     */
    public static Long objToTimeMillis(Object time) {
        if (time == null) {
            return null;
        }
        if (time instanceof Number) {
            // The fraction is cut off, so 1500.9 becomes 1500.
            return ((Number) time).longValue();
        }
        // Timestamp extends Date, so it is taken here too, and getTime keeps its milliseconds.
        if (time instanceof Date) {
            return ((Date) time).getTime();
        }
        if (time instanceof LocalDateTime) {
            // A LocalDateTime carries no zone, so the JVM's default zone fixes the instant; the
            // same value gives different milliseconds on hosts in different zones.
            return ((LocalDateTime) time).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        }
        return toTimeMillis(time.toString());
    }

    /**
     * Time text as epoch milliseconds, read as objToTimeMillis reads it.
     */
    public static Long toTimeMillis(String time) {
        String text = time.trim();
        // A plain digit string is already epoch milliseconds; more than 19 digits overflows long
        // and throws NumberFormatException.
        if (text.matches("-?\\d+")) {
            return Long.parseLong(text);
        }
        // A compact offset at the end such as +0800 is rewritten to +08:00, the only form
        // OffsetDateTime.parse reads; text with a T but no offset or Z throws
        // DateTimeParseException.
        if (text.contains("T")) {
            return OffsetDateTime.parse(text.replaceFirst("([+-]\\d\\d)(\\d\\d)$", "$1:$2")).toInstant().toEpochMilli();
        }
        // Any other text must be a date and time as Timestamp.valueOf reads it, taken in the JVM's
        // zone; anything else throws IllegalArgumentException.
        return Timestamp.valueOf(text).getTime();
    }

    /**
     * Whether the time lies in one of the ranges, start inclusive, end exclusive.
     */
    public static boolean checkTimeValid(Long time, List<Tuple<Long, Long>> ranges) {
        // Ranges are tried in order and the first hit returns; an empty list gives false. With the
        // range 1000 to 2000, 1000 is inside and 2000 is not.
        for (Tuple<Long, Long> range : ranges) {
            if (time >= range.getItem1() && time < range.getItem2()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Epoch milliseconds as RFC 3339 UTC text, e.g. 2024-01-01T00:00:00Z (a Flux time literal).
     */
    public static String toUtcStr(Long timeMillis) {
        // Only the fraction digits needed are printed: 1500 ms ends in :01.500Z, while a whole
        // second ends in :01Z.
        return Instant.ofEpochMilli(timeMillis).toString();
    }

    /**
     * An InfluxQL time such as 2024-01-01T00:00:01Z or 2024-01-01T00:00:01.5Z as epoch milliseconds.
     */
    public static Long utcStrToMillis(String utc) {
        return Instant.parse(utc).toEpochMilli();
    }

    /**
     * A time with an offset, as a query with TZ(...) returns it (e.g. 2023-11-15T06:10:00+08:00), as epoch
     * milliseconds.
     */
    public static Long formatHistoryTz(String time) {
        // The offset is taken off when the instant is formed, so +08:00 means the clock time shown
        // is eight hours ahead of UTC.
        return OffsetDateTime.parse(time).toInstant().toEpochMilli();
    }

    /**
     * A value of a time column (Timestamp or LocalDateTime) as epoch milliseconds.
     */
    public static Long getGaussdbTime(Object time) {
        return objToTimeMillis(time);
    }
}
