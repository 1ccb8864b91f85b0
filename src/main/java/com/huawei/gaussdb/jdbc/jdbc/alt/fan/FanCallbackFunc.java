package com.huawei.gaussdb.jdbc.jdbc.alt.fan;

import com.huawei.gaussdb.jdbc.jdbc.alt.enums.FanEventType;
import com.huawei.gaussdb.jdbc.jdbc.alt.exception.ALTException;

import java.sql.Connection;

/**
 * Callback fired on each level C (fcf) connection of a node when a FAN down event for that node is
 * handled.
 */
public interface FanCallbackFunc {
    /**
     * call fan event
     *
     * @param connection connection
     * @param fanEventType fanEventType
     * @throws ALTException exception
     */
    void call(Connection connection, FanEventType fanEventType) throws ALTException;
}
