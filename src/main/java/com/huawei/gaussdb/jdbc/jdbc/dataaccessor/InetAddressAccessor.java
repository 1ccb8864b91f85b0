/*
 * Turns a network-address column into an InetAddress. A null column gives null, the text of a
 * PGobject is parsed by InetAddress.getByName, and any other object type gives null.
 */
package com.huawei.gaussdb.jdbc.jdbc.dataaccessor;

import com.huawei.gaussdb.jdbc.util.ExceptionUtil;
import com.huawei.gaussdb.jdbc.util.PGobject;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.ResultSet;
import java.sql.SQLException;

public class InetAddressAccessor implements Accessor {
    @Override
    public Object get(ResultSet rs, int columnIndex) throws SQLException {
        Object inetString = rs.getObject(columnIndex);
        if (inetString == null) {
            return null;
        }
        try {
            if (inetString instanceof PGobject) {
                return InetAddress.getByName(((PGobject) inetString).getValue());
            }
            return null;
        } catch (UnknownHostException e) {
            // The failure goes to ExceptionUtil with the column text in the message and the lookup
            // error kept as the cause.
            ExceptionUtil.logAndThrowSQLException(new SQLException("could not create inet address from string '"
                    + inetString + "'", e));
            return null;
        }
    }
}
