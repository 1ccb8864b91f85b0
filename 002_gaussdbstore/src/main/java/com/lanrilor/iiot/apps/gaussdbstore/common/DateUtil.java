package com.lanrilor.iiot.apps.gaussdbstore.common;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

public class DateUtil {

    /**
     * Epoch milliseconds as yyyy-MM-dd HH:mm:ss.SSS in the JVM's time zone, the text the time-window SQL
     * compares time columns with.
     */
    public static String formatDateMilliSecond(long timeMillis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(timeMillis));
    }

    /**
     * A time value as epoch milliseconds: a number, a Date or Timestamp, a LocalDateTime (in the JVM's time
     * zone), a digit string, or Timestamp.valueOf text. Null stays null.
     */
    public static Long objToTimeMillis(Object time) {
        if (time == null) {
            return null;
        }
        if (time instanceof Number) {
            return ((Number) time).longValue();
        }
        if (time instanceof Date) {
            return ((Date) time).getTime();
        }
        if (time instanceof LocalDateTime) {
            return ((LocalDateTime) time).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        }
        String text = time.toString().trim();
        if (text.matches("-?\\d+")) {
            return Long.parseLong(text);
        }
        return Timestamp.valueOf(text).getTime();
    }

    /**
     * A value of a time column (Timestamp or LocalDateTime) as epoch milliseconds.
     */
    public static Long getGaussdbTime(Object time) {
        return objToTimeMillis(time);
    }
}
