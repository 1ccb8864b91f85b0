/*
 * Hooks the copyIn and copyOut overloads of a Copy object. Each of the two @Pre methods is bound
 * through @Methods to an explicit list of overloads and passes a fixed name to invalidateUalt.
 * invalidateUalt reads the query executor directly from the Copy object and calls
 * setUaltTxnExpiredWithUnsupportedMethodName(true, name) on it.
 */
package com.huawei.gaussdb.jdbc.jdbc.alt.replay;

import com.huawei.gaussdb.jdbc.copy.Copy;
import com.huawei.gaussdb.jdbc.core.QueryExecutor;
import com.huawei.gaussdb.jdbc.jdbc.alt.proxy.annotation.Methods;
import com.huawei.gaussdb.jdbc.jdbc.alt.proxy.annotation.Pre;
import com.huawei.gaussdb.jdbc.jdbc.alt.proxy.annotation.ProxyFor;
import com.huawei.gaussdb.jdbc.jdbc.alt.proxy.annotation.Signature;
import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.SQLException;

@ProxyFor(Copy.class)
public class ReplayableCopyManager implements Replayable {
    private static final Log LOGGER = Logger.getLogger(ReplayableCopyManager.class.getName());

    @Override
    public void invalidateUalt(Object proxy, String methodName) throws SQLException {
        // Any proxy that is not a Copy is rejected with an SQLException naming its runtime class;
        // a null proxy throws NullPointerException at getClass().
        if (!(proxy instanceof Copy)) {
            throw new SQLException(String.format("invalid proxy %s", proxy.getClass().getName()));
        }
        Copy copyObj = (Copy) proxy;

        QueryExecutor queryExecutor = copyObj.getQueryExecutor();
        queryExecutor.setUaltTxnExpiredWithUnsupportedMethodName(true, methodName);
    }

    /**
     * All five listed copyIn overloads record the same name, so copyIn(String, Reader, int)
     * records just copyIn; an overload missing from this list is not bound to this hook.
     */
    @Pre
    @Methods(signatures = {
            @Signature(name = "copyIn", args = String.class),
            @Signature(name = "copyIn", args = {String.class, InputStream.class}),
            @Signature(name = "copyIn", args = {String.class, InputStream.class, int.class}),
            @Signature(name = "copyIn", args = {String.class, Reader.class}),
            @Signature(name = "copyIn", args = {String.class, Reader.class, int.class})})
    protected void preForCopyIn(Object proxy) throws SQLException {
        this.invalidateUalt(proxy, "copyIn");
    }

    @Pre
    @Methods(signatures = {
            @Signature(name = "copyOut", args = String.class),
            @Signature(name = "copyOut", args = {String.class, OutputStream.class}),
            @Signature(name = "copyOut", args = {String.class, Writer.class})})
    protected void preForCopyOut(Object proxy) throws SQLException {
        this.invalidateUalt(proxy, "copyOut");
    }
}
