package com.huawei.gaussdb.jdbc.jdbc.alt.connection;

import com.huawei.gaussdb.jdbc.jdbc.alt.exception.ALTException;

import java.util.Properties;

/**
 * Implementations either return a connected GnsConnection or throw ALTException, and they never
 * return null.
 */
public interface GnsConnectionFactory {
    /**
     * Succeed to build GnsConnection and initialized it
     *
     * @param properties jdbc connection properties
     * @param timeout connect timeout
     * @return Return when GnsConn is available
     * @throws ALTException connection error for process
     */
    GnsConnection openGnsConnection(Properties properties, long timeout) throws ALTException;
}
