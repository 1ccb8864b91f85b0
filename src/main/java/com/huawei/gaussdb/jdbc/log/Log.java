/*
 * Declares a logging contract over six levels: debug, warn, trace, info, error and fatal. Each
 * level has a check for whether it is enabled, plus message calls with and without a Throwable.
 * Callers such as MBooleanTypeUtils test the check first so they skip building the message when
 * the level is off.
 */
package com.huawei.gaussdb.jdbc.log;

/**
 * Provides a generic interface over various logging toolkits.
 */
public interface Log {
    boolean isDebugEnabled();

    boolean isWarnEnabled();

    boolean isTraceEnabled();

    boolean isInfoEnabled();

    boolean isErrorEnabled();

    boolean isFatalEnabled();

    void debug(Object msg);

    void debug(Object msg, Throwable t);

    void warn(Object msg);

    void warn(Object msg, Throwable t);

    void trace(Object msg);

    void trace(Object msg, Throwable t);

    void info(Object msg);

    void info(Object msg, Throwable t);

    void fatal(Object msg);

    void fatal(Object msg, Throwable t);

    void error(Object msg);

    void error(Object msg, Throwable t);
}
