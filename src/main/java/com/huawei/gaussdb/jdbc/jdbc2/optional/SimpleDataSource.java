package com.huawei.gaussdb.jdbc.jdbc2.optional;

import com.huawei.gaussdb.jdbc.ds.PGSimpleDataSource;

/**
 * @deprecated Replaced by {@link PGSimpleDataSource}.
 */
@Deprecated
public class SimpleDataSource extends PGSimpleDataSource {
}
