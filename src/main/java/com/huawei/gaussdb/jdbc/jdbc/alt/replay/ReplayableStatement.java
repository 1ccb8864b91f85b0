/*
 * Replayable handler for GsStatement that declares no @Pre hooks; its invalidateUalt ignores its
 * arguments and throws nothing.
 */
package com.huawei.gaussdb.jdbc.jdbc.alt.replay;

import com.huawei.gaussdb.jdbc.jdbc.GsStatement;
import com.huawei.gaussdb.jdbc.jdbc.alt.proxy.annotation.ProxyFor;

@ProxyFor(GsStatement.class)
public class ReplayableStatement implements Replayable {
    @Override
    public void invalidateUalt(Object proxy, String methodName) { }
}
