package com.huawei.gaussdb.jdbc.core;

/**
 * Version
 */
public interface Version {
    /**
     * get version num
     *
     * @return int
     */
    int getVersionNum();
}
