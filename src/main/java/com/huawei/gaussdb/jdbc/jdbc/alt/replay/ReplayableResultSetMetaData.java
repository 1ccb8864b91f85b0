/*
 * Replayable handler for PGResultSetMetaData that declares no @Pre hooks; its invalidateUalt
 * accepts any arguments and does nothing.
 */
package com.huawei.gaussdb.jdbc.jdbc.alt.replay;

import com.huawei.gaussdb.jdbc.PGResultSetMetaData;
import com.huawei.gaussdb.jdbc.jdbc.alt.proxy.annotation.ProxyFor;

@ProxyFor(PGResultSetMetaData.class)
public class ReplayableResultSetMetaData implements Replayable {
    @Override
    public void invalidateUalt(Object proxy, String methodName) { }
}
