/*
 * Turns Java objects or their string form into SQLDatum values for one kind of type descriptor.
 */
package com.huawei.gaussdb.jdbc.jdbc;

import java.sql.SQLException;

interface UDTDatumProcessor<T extends AbstractTypeDescriptor> {
    SQLDatum toDatum(T typeDesc, Object obj) throws SQLException;

    Class<?> getJavaObjAbstractClass();

    SQLDatum deserializeStringToDatum(T typeDesc, String str) throws SQLException;
}
