/*
 * Replayable handler for BaseConnection that declares no @Pre hooks; its invalidateUalt ignores
 * both arguments and throws nothing.
 */
package com.huawei.gaussdb.jdbc.jdbc.alt.replay;

import com.huawei.gaussdb.jdbc.core.BaseConnection;
import com.huawei.gaussdb.jdbc.jdbc.alt.proxy.annotation.ProxyFor;

@ProxyFor(BaseConnection.class)
public class ReplayableConnection implements Replayable {

    @Override
    public void invalidateUalt(Object proxy, String methodName) { }
}
