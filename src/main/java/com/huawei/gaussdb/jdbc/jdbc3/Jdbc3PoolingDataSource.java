package com.huawei.gaussdb.jdbc.jdbc3;

import com.huawei.gaussdb.jdbc.ds.PGPoolingDataSource;

/**
 * @deprecated Replaced by {@link PGPoolingDataSource}.
 */
@Deprecated
public class Jdbc3PoolingDataSource extends PGPoolingDataSource {
}
