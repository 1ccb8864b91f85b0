/*
 * Supplies a trace identifier string through its one method.
 */
package com.huawei.gaussdb.jdbc.log;

public interface Tracer {
    public String getTraceId();
}
