/*
 * A single no-argument action with no result, so a lambda can implement it.
 */
package com.huawei.gaussdb.jdbc.core.v3;

/**
 * UALTBeforeReplayLastCallHook
 */
public interface UALTBeforeReplayLastCallHook {
    void apply();
}
