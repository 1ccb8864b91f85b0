/*
 * Driver-internal statement contract that extends both the driver's PGStatement and JDBC
 * Statement. It adds ways to build result sets from field descriptions and byte-array tuples, and
 * to run SQL, a cached query or the current statement with execution flags. It also lets callers
 * register notice listeners and enable streaming results or smart routing.
 */
package com.huawei.gaussdb.jdbc.core;

import com.huawei.gaussdb.jdbc.PGStatement;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public interface BaseStatement extends PGStatement, Statement {
    ResultSet createDriverResultSet(Field[] fields, List<byte[][]> tuples) throws SQLException;

    ResultSet createResultSet(Query originalQuery, Field[] fields, List<byte[][]> tuples, ResultCursor cursor)
            throws SQLException;

    boolean executeWithFlags(String sql, int flags) throws SQLException;

    boolean executeWithFlags(CachedQuery cachedQuery, int flags) throws SQLException;

    boolean executeWithFlags(int flags) throws SQLException;

    void addNoticeListener(NoticeListener noticeListener) throws SQLException;

    void enableStreamingResults() throws SQLException;

    boolean enableSmartRoute() throws SQLException;
}
