package com.huawei.gaussdb.jdbc.jdbc.alt.replay;

import java.sql.SQLException;

/**
 * once method is not support in ground, should be invalid method
 */

public interface Replayable {
    /**
     * unsupport method append
     * @param proxy proxy object
     * @param methodName method name
     * @throws SQLException invalid proxy object
     */
    void invalidateUalt(Object proxy, String methodName) throws SQLException;
}
