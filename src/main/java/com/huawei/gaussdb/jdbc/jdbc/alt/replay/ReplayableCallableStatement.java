/*
 * Replayable handler for GsCallableStatement that declares no @Pre hooks; its invalidateUalt
 * ignores both arguments and does nothing.
 */
package com.huawei.gaussdb.jdbc.jdbc.alt.replay;

import com.huawei.gaussdb.jdbc.jdbc.GsCallableStatement;
import com.huawei.gaussdb.jdbc.jdbc.alt.proxy.annotation.ProxyFor;

@ProxyFor(GsCallableStatement.class)
public class ReplayableCallableStatement implements Replayable {

    @Override
    public void invalidateUalt(Object proxy, String methodName) { }
}
