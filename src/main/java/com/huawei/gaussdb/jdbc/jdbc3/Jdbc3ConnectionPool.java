package com.huawei.gaussdb.jdbc.jdbc3;

import com.huawei.gaussdb.jdbc.ds.PGConnectionPoolDataSource;

/**
 * @deprecated Replaced by {@link PGConnectionPoolDataSource}.
 */
@Deprecated
public class Jdbc3ConnectionPool extends PGConnectionPoolDataSource {
}
