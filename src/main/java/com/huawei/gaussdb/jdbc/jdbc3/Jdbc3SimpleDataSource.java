package com.huawei.gaussdb.jdbc.jdbc3;

import com.huawei.gaussdb.jdbc.ds.PGSimpleDataSource;

/**
 * @deprecated Replaced by {@link PGSimpleDataSource}.
 */
@Deprecated
public class Jdbc3SimpleDataSource extends PGSimpleDataSource {
}
