package com.huawei.gaussdb.jdbc;

import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * formatter of log, it will add thread name
 *
 */
public class GaussDriverLoggerFormatter extends SimpleFormatter {

    /**
     * redefined format.
     *
     * @param record as input params
     * @return String format
     */
    @Override
    public synchronized String format(LogRecord record) {
        String originFormatter = super.format(record);
        // Read at format time, so this names the thread that calls the handler, not a value stored
        // in the record.
        String threadName = Thread.currentThread().getName();

        return "[" + threadName + "] " + originFormatter;
    }
}
