package com.huawei.gaussdb.jdbc.jdbc2.optional;

import com.huawei.gaussdb.jdbc.ds.PGPoolingDataSource;

/**
 * @deprecated Replaced by {@link PGPoolingDataSource}.
 */
@Deprecated
public class PoolingDataSource extends PGPoolingDataSource {
}
