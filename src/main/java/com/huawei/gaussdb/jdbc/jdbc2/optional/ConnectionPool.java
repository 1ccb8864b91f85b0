package com.huawei.gaussdb.jdbc.jdbc2.optional;

import com.huawei.gaussdb.jdbc.ds.PGConnectionPoolDataSource;

/**
 * @deprecated Replaced by {@link PGConnectionPoolDataSource}.
 */
@Deprecated
public class ConnectionPool extends PGConnectionPoolDataSource {
}
