/*
 * Integration tests that run the GaussDB driver against the GaussDB relay: plain and prepared
 * statements with batches and metadata, every data source class, struct and array binding, the
 * replayable connection proxy, and the dbMonitor log record. Most tests share the relay that
 * TestServers provides. The struct and monitor tests start a relay of their own with a given
 * compatibility and close it at the end. connect and selectOne are the helpers every test builds
 * on.
 */
package com.huawei.gaussdb.jdbc;

import com.huawei.gaussdb.jdbc.core.BaseConnection;
import com.huawei.gaussdb.jdbc.ds.common.BaseDataSource;
import com.huawei.gaussdb.jdbc.jdbc.ArrayDescriptor;
import com.huawei.gaussdb.jdbc.jdbc.GaussArray;
import com.huawei.gaussdb.jdbc.jdbc.GaussStruct;
import com.huawei.gaussdb.jdbc.jdbc.ProxyFactory;
import com.huawei.gaussdb.jdbc.jdbc.StructDescriptor;
import com.huawei.gaussdb.jdbc.jdbc.alt.proxy.ReplayableConnectionProxy;
import com.huawei.gaussdb.jdbc.jdbc.alt.replay.ReplayableConnection;
import com.huawei.gaussdb.jdbc.jdbc2.optional.ConnectionPool;
import com.huawei.gaussdb.jdbc.jdbc2.optional.PoolingDataSource;
import com.huawei.gaussdb.jdbc.jdbc2.optional.SimpleDataSource;
import com.huawei.gaussdb.jdbc.jdbc3.Jdbc3ConnectionPool;
import com.huawei.gaussdb.jdbc.jdbc3.Jdbc3PoolingDataSource;
import com.huawei.gaussdb.jdbc.jdbc3.Jdbc3SimpleDataSource;
import org.junit.jupiter.api.Test;
import stubs.gaussdb.GaussdbRelay;
import support.TestServers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The driver jobs: the GaussDB driver with the project's classes, through the GaussDB stand-in. */
class DriverJobsTest {

    private static Connection connect(GaussdbRelay relay, String query) throws SQLException {
        // Opens a driver connection through the given relay with the shared test credentials;
        // query carries extra URL parameters such as enableALT=true&altLevel=P.
        return DriverManager.getConnection(TestServers.gaussUrl(relay, query), TestServers.PG_USER, TestServers.PG_PASSWORD);
    }

    private static int selectOne(Connection c, String sql) throws SQLException {
        // Fails unless the query returns a row, then gives column 1 of the first row as an int;
        // the statement and result set are closed either way.
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            assertTrue(rs.next());
            return rs.getInt(1);
        }
    }

    @Test
    void plainPreparedBatchAndMetadata() throws SQLException {
        try (Connection c = connect(TestServers.relay(), null); Statement st = c.createStatement()) {
            // The drop lets reruns start from an empty table, so the counts and the sum below hold
            // every time.
            st.execute("drop table if exists public.d1_items");
            st.execute("create table public.d1_items (id int primary key, name varchar(20))");
            try (PreparedStatement ps = c.prepareStatement("insert into public.d1_items values (?, ?)")) {
                for (int i = 1; i <= 3; i++) {
                    ps.setInt(1, i);
                    ps.setString(2, "n" + i);
                    ps.addBatch();
                }
                // There is one update count per added row, three in all.
                assertEquals(3, ps.executeBatch().length);
            }
            try (PreparedStatement ps = c.prepareStatement("select name from public.d1_items where id = ?")) {
                ps.setInt(1, 2);
                try (ResultSet rs = ps.executeQuery()) {
                    assertTrue(rs.next());
                    assertEquals("n2", rs.getString(1));
                }
            }
            // Ids 1, 2 and 3 sum to 6, so every batched row was stored.
            assertEquals(6, selectOne(c, "select sum(id) from public.d1_items"));
            List<String> columns = new ArrayList<>();
            // A null catalog and a null column pattern match every column of public.d1_items, and
            // the rows come in ordinal order, so the list is id then name.
            try (ResultSet rs = c.getMetaData().getColumns(null, "public", "d1_items", null)) {
                while (rs.next()) {
                    columns.add(rs.getString("COLUMN_NAME"));
                }
            }
            assertEquals(Arrays.asList("id", "name"), columns);
        }
    }

    @Test
    void everyDataSourceHandsOutConnections() throws Exception {
        GaussdbRelay relay = TestServers.relay();
        // Six data source classes, all configured the same way and each asked for one connection.
        for (BaseDataSource ds : new BaseDataSource[]{new SimpleDataSource(), new Jdbc3SimpleDataSource(),
                new PoolingDataSource(), new Jdbc3PoolingDataSource(), new ConnectionPool(), new Jdbc3ConnectionPool()}) {
            ds.setUrl(TestServers.gaussUrl(relay, null));
            ds.setUser(TestServers.PG_USER);
            ds.setPassword(TestServers.PG_PASSWORD);
            // The ConnectionPoolDataSource check comes before the DataSource cast, so a class that
            // is both always goes through a pooled connection.
            Connection c = ds instanceof javax.sql.ConnectionPoolDataSource
                    ? ((javax.sql.ConnectionPoolDataSource) ds).getPooledConnection().getConnection()
                    : ((javax.sql.DataSource) ds).getConnection();
            try (c) {
                // The class name is the failure message, so a failure names the data source that
                // broke.
                assertEquals(7, selectOne(c, "select 3 + 4"), ds.getClass().getSimpleName());
            }
        }
    }

    @Test
    void structAndArrayBindAndReadBack() throws SQLException {
        // This relay is started alone with compatibility A and working version 92820, the setting
        // the driver example also names, and the try closes it last.
        try (GaussdbRelay relay = TestServers.newRelay("A", 92820); Connection c = connect(relay, null);
             Statement st = c.createStatement()) {
            st.execute("drop table if exists d3_points");
            st.execute("drop type if exists d3_point");
            st.execute("create type d3_point as (x int, label varchar(20))");
            st.execute("create table d3_points (id int, p d3_point, tags int[])");
            // Both descriptors are looked up through the plain driver connection, and the struct
            // values follow the attribute order x then label.
            GaussStruct point = new GaussStruct(StructDescriptor.getDescriptor("d3_point", c), new Object[]{5, "five"});
            GaussArray tags = new GaussArray(ArrayDescriptor.getDescriptor("pg_catalog._int4", c), new Object[]{1, 2, 3});
            try (PreparedStatement ps = c.prepareStatement("insert into d3_points values (1, ?, ?)")) {
                ps.setObject(1, point);
                ps.setArray(2, tags);
                assertEquals(1, ps.executeUpdate());
            }
            try (ResultSet rs = st.executeQuery("select (p).x, (p).label, tags from d3_points")) {
                assertTrue(rs.next());
                assertEquals(5, rs.getInt(1));
                assertEquals("five", rs.getString(2));
                // The int[] column comes back as an Integer[] holding the bound elements.
                assertArrayEquals(new Integer[]{1, 2, 3}, (Integer[]) rs.getArray(3).getArray());
            }
        } catch (java.io.IOException e) {
            // An IOException from the relay is reported as a test failure.
            throw new AssertionError(e);
        }
    }

    @Test
    void altConnectionRunsThroughTheReplayableProxy() throws SQLException {
        // The factory is built for ReplayableConnection only; the test expects proxyFor to wrap
        // the ALT connection in a ReplayableConnectionProxy and runs 41 + 1 = 42 through it.
        ProxyFactory factory = ProxyFactory.createProxyFactory(List.of(ReplayableConnection.class));
        try (Connection plain = connect(TestServers.relay(), "enableALT=true&altLevel=P")) {
            // The cast needs the driver's own connection class, which DriverManager gives here;
            // the try closes the plain connection, not the proxy.
            BaseConnection proxy = factory.proxyFor((BaseConnection) plain);
            assertInstanceOf(ReplayableConnectionProxy.class, proxy);
            assertEquals(42, selectOne(proxy, "select 41 + 1"));
        }
    }

    @Test
    void dbMonitorWritesItsRecordToTheDriverLog() throws Exception {
        // The driver writes its log to this temporary file, named by the loggerFile parameter.
        Path log = Files.createTempFile("dbmonitor", ".log");
        try (GaussdbRelay relay = TestServers.newRelay("B", null);
             Connection c = connect(relay, "dbMonitor=true&loggerLevel=debug&loggerFile=" + log)) {
            assertEquals(1, selectOne(c, "select 1"));
            String text = "";
            // The record may appear after the query has returned, so the file is re-read every 100
            // ms, at most 80 times (about 8 seconds), until openCount shows up.
            for (int i = 0; i < 80 && !text.contains("openCount"); i++) {
                Thread.sleep(100);
                text = Files.readString(log);
            }
            // The log text is the failure message, so a miss shows what was written.
            assertTrue(text.contains("\"openCount\": \"1\""), text);
            assertTrue(text.contains("Destination host:port"), text);
        }
    }
}
