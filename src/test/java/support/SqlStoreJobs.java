/*
 * Checks a SQL time-series store against known data; subclasses supply the store model, the JDBC
 * URL, the schema prefix and the data-browser names. Before any test, createStores drops the seq,
 * struct and ddl schemas, inits a sequence store and a struct store, and loads the same six
 * readings into both. Every test then calls store services by name on Meta record sets. The
 * per-class lifecycle lets the one non-static setup run once and keep meta for all tests. Tests
 * share that data, so a test that adds rows either keeps them away from the e1 window or deletes
 * them again.
 */
package support;

import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static support.Rows.map;

/**
 * The jobs of the SQL time-series stores (GaussDB and PostgreSQL have the same services): a sequence store
 * (one row per entity, property and time) and a struct store (one column per property), on known data.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
public abstract class SqlStoreJobs {
    /** 2024-01-01T00:00:00Z; the window is [T0, T0 + 1 h). */
    protected static final long T0 = 1704067200000L;
    /**
     * Exclusive end of the aggregate window; the state test measures the last value's duration up
     * to it: T1 - (T0 + 5000) = 3595000 ms.
     */
    protected static final long T1 = T0 + 3600_000L;
    /** Values inside the window, one a second from T0 + 1 s; a value 10 lies half an hour before it. */
    private static final double[] VALUES = {1, 3, 3, 7, 2};

    /**
     * Set once in createStores and shared by every test; the per-class lifecycle keeps it across
     * test methods.
     */
    protected Meta meta;

    /** The store model, e.g. iiot_gaussdb_store. */
    protected abstract String storeModel();

    /** The JDBC URL of the test database with the given current schema. */
    protected abstract String url(String schema);

    /** The prefix of the schemas this test makes. */
    protected abstract String schemaPrefix();

    /** The service that lists schemas, and the iiot_db_config record the browser jobs use. */
    protected abstract String schemasService();

    protected abstract String dbConfigId();

    /** The model of platform tables, e.g. iiot_gaussdb_jdbc_model. */
    protected abstract String jdbcModel();

    /** Adds what a connection map of this store needs beyond url, username and password. */
    protected void completeConnection(Map<String, Object> connection) {
    }

    /** Runs the platform-table job with the platform database pointing at this store's database. */
    protected void onPlatformDatabase(Runnable job) {
        // By default the job runs unchanged; a subclass can override this to wrap the job.
        job.run();
    }

    protected RecordSet seq() {
        // A store record's id is also its schema name, as initCreatesSchemaTableAndRecord checks,
        // so this finds the record made by the seq init call.
        return meta.get(storeModel(), schemaPrefix() + "seq");
    }

    protected RecordSet struct() {
        return meta.get(storeModel(), schemaPrefix() + "struct");
    }

    protected Map<String, Object> storeRecord(String id, String table, String mode, Map<String, Object> fields,
                                              Map<String, Object> tags) {
        // The connection URL carries the record id as its current schema, and connection() adds
        // whatever completeConnection puts in.
        Map<String, Object> record = connection(url(id), TestServers.PG_PASSWORD);
        record.put("id", id);
        record.put("table_name", table);
        record.put("agg_mode", mode);
        record.put("table_fields", fields);
        record.put("table_tags", tags);
        return record;
    }

    protected Map<String, Object> connection(String url, String password) {
        // The user is always the test user and only the password varies, which lets testConnection
        // try a wrong one.
        Map<String, Object> connection = map("url", url, "username", TestServers.PG_USER, "password", password);
        completeConnection(connection);
        return connection;
    }

    @BeforeAll
    void createStores() throws SQLException {
        meta = TestHost.meta();
        // Drops the three schemas over a direct JDBC connection, cascading to their tables, so
        // each run starts without tables or rows from an earlier one; tableDdl relies on ddl_t not
        // existing.
        try (Connection c = DriverManager.getConnection(TestServers.pgUrl(), TestServers.PG_USER, TestServers.PG_PASSWORD);
             Statement st = c.createStatement()) {
            for (String name : new String[]{"seq", "struct", "ddl"}) {
                st.execute("drop schema if exists " + schemaPrefix() + name + " cascade");
            }
        }
        // The sequence store gets one Double value column and three tag columns, so each property
        // reading is its own row.
        meta.get(storeModel()).call("init", storeRecord(schemaPrefix() + "seq", "seq_data", "sequence",
                map("value", "Double"), map("entity_id", "String", "custom_property_id", "String", "time", "DateTime")));
        // The struct store instead has one column per property, p1 and p2, tagged only by entity
        // and time.
        meta.get(storeModel()).call("init", storeRecord(schemaPrefix() + "struct", "struct_data", "struct",
                map("p1", "Double", "p2", "Double"), map("entity_id", "String", "time", "DateTime")));
        List<Map<String, Object>> seqRows = new ArrayList<>();
        List<Map<String, Object>> structRows = new ArrayList<>();
        // This reading lies half an hour before T0, outside the window: the aggregates must ignore
        // it, but the adjacent jobs use it as the previous value and getInitLastData returns it.
        seqRows.add(map("id", "before", "entity_id", "e1", "custom_property_id", "p1", "time", new Timestamp(T0 - 1800_000L), "value", 10));
        structRows.add(map("id", "before", "entity_id", "e1", "time", new Timestamp(T0 - 1800_000L), "p1", 10, "p2", 100));
        // Readings land at T0 + 1 s through T0 + 5 s with p1 = 1, 3, 3, 7, 2; the struct rows also
        // get p2 = 10, 20, 30, 40, 50.
        for (int i = 0; i < VALUES.length; i++) {
            Timestamp time = new Timestamp(T0 + 1000L * (i + 1));
            seqRows.add(map("id", "s" + i, "entity_id", "e1", "custom_property_id", "p1", "time", time, "value", VALUES[i]));
            structRows.add(map("id", "s" + i, "entity_id", "e1", "time", time, "p1", VALUES[i], "p2", 10.0 * (i + 1)));
        }
        assertTrue(seq().<Boolean>call("createData", seqRows));
        assertTrue(struct().<Boolean>call("createData", structRows));
    }

    @Test
    void initCreatesSchemaTableAndRecord() {
        assertEquals("sequence", seq().getStr("agg_mode"));
        assertEquals(schemaPrefix() + "seq", seq().getStr("schema_name"));
        assertEquals(TestServers.PG_DB, seq().getStr("database"));
        assertTrue(seq().<Boolean>call("existsTable", TestServers.PG_DB, schemaPrefix() + "seq", "seq_data"));
        assertTrue(struct().<Boolean>call("existsTable", TestServers.PG_DB, schemaPrefix() + "struct", "struct_data"));
        // The get service with columnsTypeMap maps each column to its declared type.
        assertEquals("Double", seq().<Map<String, Object>>call("get", "columnsTypeMap").get("value"));
    }

    @Test
    void testConnection() {
        Tuple<Boolean, String> good = seq().call("testConnection", connection(url("x"), TestServers.PG_PASSWORD));
        assertTrue(good.getItem1(), good.getItem2());
        // Only the password differs, so the failure message is expected to mention it.
        Tuple<Boolean, String> bad = seq().call("testConnection", connection(url("x"), "wrong"));
        assertFalse(bad.getItem1());
        assertTrue(bad.getItem2().contains("password"), bad.getItem2());
    }

    @Test
    void tableDdl() {
        String id = schemaPrefix() + "ddl";
        // With no fields and no tags, init makes the schema but no table, so existsTable stays
        // false until createTable.
        meta.get(storeModel()).call("init", storeRecord(id, "ddl_t", "sequence", map(), map()));
        RecordSet ddl = meta.get(storeModel(), id);
        String schema = schemaPrefix() + "ddl";
        assertFalse(ddl.<Boolean>call("existsTable", TestServers.PG_DB, schema, "ddl_t"));
        assertTrue(ddl.<Boolean>call("createTable", "ddl_t", map("a", "String"), map("k", "String", "time", "DateTime")));
        assertTrue(ddl.<Boolean>call("existsTable", TestServers.PG_DB, schema, "ddl_t"));
        // Adding b and c to a table that has only a returns true.
        assertTrue(ddl.<Boolean>call("updateTable", "ddl_t", map("a", "String", "b", "Integer", "c", "Boolean")));
        // b already exists, so nothing is added and the call returns false.
        assertFalse(ddl.<Boolean>call("updateTable", "ddl_t", map("b", "Integer")));
        assertTrue(ddl.<Boolean>call("createData", List.of(map("id", "1", "k", "x", "time", new Timestamp(T0), "a", "y", "b", 2, "c", true))));
        assertEquals(1L, (long) ddl.call("countData", Filter.equal("b", 2)));
        ddl.call("dropTable");
        assertFalse(ddl.<Boolean>call("existsTable", TestServers.PG_DB, schema, "ddl_t"));
    }

    @Test
    void rowsCrudFiltersAndCounts() {
        RecordSet rs = struct();
        // These rows use entity e9 and times after T1, so they stay out of the e1 window that the
        // aggregate tests read.
        assertTrue(rs.<Boolean>call("createData", List.of(map("id", "x1", "entity_id", "e9", "time", new Timestamp(T1 + 5000), "p1", 5.0, "p2", 1.0),
                map("id", "x2", "entity_id", "e9", "time", new Timestamp(T1 + 6000), "p1", 6.0, "p2", 2.0))));
        assertTrue(rs.<Boolean>call("updateData", map("id", "x1", "p2", 50.0)));
        Filter e9 = Filter.equal("entity_id", "e9");
        // searchData takes filter, columns, limit, offset and order; in time order x1 comes first,
        // with its updated p2 of 50.
        assertEquals(List.of(50.0, 2.0), column(rs.call("searchData", e9, List.of("*"), 10, 0, "time"), "p2"));
        assertEquals(List.of("x2"), column(rs.call("searchData", Filter.AND(e9, new Filter("p1", "!=", 5.0)), null, 10, 0, ""), "id"));
        assertEquals(List.of("x2"), column(rs.call("searchData", Filter.AND(e9, new Filter("p1", ">", 5)), null, 10, 0, ""), "id"));
        assertEquals(List.of("x1"), column(rs.call("searchData", Filter.AND(e9, new Filter("p1", "<", 6)), null, 10, 0, ""), "id"));
        assertEquals(2L, (long) rs.call("countData", Filter.AND(e9, new Filter("p1", ">=", 5))));
        assertEquals(1L, (long) rs.call("countData", Filter.AND(e9, new Filter("p1", "<=", 5))));
        assertEquals(2L, (long) rs.call("countData", new Filter("id", "in", List.of("x1", "x2", "none"))));
        // Both e9 rows contain 9 and no e1 row does, so like matches part of the value here.
        assertEquals(2L, (long) rs.call("countData", new Filter("entity_id", "like", "9")));
        // Limit 1 with offset 1 in time order skips x1 and leaves x2.
        assertEquals(List.of("x2"), column(rs.call("searchData", e9, null, 1, 1, "time"), "id"));
        // Each probe is matched on entity_id and p1: only (e9, 6.0) finds a stored row, x2, while
        // 7.0 and the probe without p1 find none.
        List<Map<String, Object>> existing = rs.call("checkExistsData", List.of(map("entity_id", "e9", "p1", 6.0),
                map("entity_id", "e9", "p1", 7.0), map("entity_id", "e9")), List.of("entity_id", "p1"));
        assertEquals(List.of("x2"), column(existing, "id"));
        // The raw query sums 5 + 6; column turns a BigDecimal result into a double so it equals
        // 11.0.
        assertEquals(List.of(11.0), column(rs.call("query", "select sum(p1) as total from " + schemaPrefix()
                + "struct.struct_data where entity_id = 'e9'"), "total"));
        // Deleting both ids leaves no e9 rows, which restores the shared data.
        assertTrue(rs.<Boolean>call("deleteData", List.of("x1", "x2")));
        assertEquals(0L, (long) rs.call("countData", e9));
    }

    @Test
    void windowAggregates() {
        // From 1, 3, 3, 7, 2: sum 16, avg 16 / 5 = 3.2, spread 7 - 1 = 6, middle is the median of
        // 1, 2, 3, 3, 7, and discount counts the four distinct values 1, 3, 7 and 2.
        Map<String, Object> expected = map("max", 7.0, "min", 1.0, "sum", 16.0, "avg", 3.2, "count", 5L, "spread", 6.0,
                "first", 1.0, "middle", 3.0, "last", 2.0, "discount", 4L);
        for (RecordSet rs : new RecordSet[]{seq(), struct()}) {
            for (Map.Entry<String, Object> job : expected.entrySet()) {
                List<Map<String, Object>> rows = rs.call(job.getKey(), List.of("e1"), List.of("p1"), T0, T1);
                // Rows are picked by custom_property_id, so the struct store's result must also
                // name the property p1.
                Map<String, Object> row = rows.stream().filter(r -> "p1".equals(r.get("custom_property_id"))).findFirst().orElseThrow();
                assertEquals(((Number) job.getValue()).doubleValue(), ((Number) toNumber(row.get("value"))).doubleValue(), 1e-9,
                        rs.getId() + " " + job.getKey());
                assertEquals("e1", row.get("entity_id"));
                // Every aggregate row is stamped with the window start, not with a reading time.
                assertEquals(T0, ((Number) row.get("time")).longValue());
            }
            // the median orders the values, not their times: 3, 7, 2 and 3, 3, 7, 2 both give 3
            for (long from : new long[]{T0 + 3000, T0 + 2000}) {
                List<Map<String, Object>> middle = rs.call("middle", List.of("e1"), List.of("p1"), from, T0 + 6000);
                assertEquals(3.0, toDouble(middle.get(0).get("value")), rs.getId() + " middle from " + from);
            }
            // state merges runs of equal values: 3 holds from T0 + 2 s to T0 + 4 s, giving 2000
            // ms, and the last value 2 lasts until the window end T1.
            List<Map<String, Object>> states = rs.call("state", List.of("e1"), List.of("p1"), T0, T1);
            states.sort(Comparator.comparing(r -> ((Number) r.get("time")).longValue()));
            assertEquals(List.of(1.0, 3.0, 7.0, 2.0), states.stream().map(r -> toDouble(r.get("value"))).collect(Collectors.toList()), rs.getId());
            assertEquals(List.of(1000L, 2000L, 1000L, T1 - (T0 + 5000)), column(states, "duration"), rs.getId());
        }
    }

    @Test
    void adjacentValues() {
        Map<String, List<Double>> expected = new LinkedHashMap<>();
        // Each job pairs a reading with the one before it, the first with the earlier 10: diff 1 -
        // 10 = -9, sum 11, product 10, rate (1 - 10) / 10 = -0.9; later rates are (7 - 3) / 3 and
        // (2 - 7) / 7.
        expected.put("adjacentDiff", List.of(-9.0, 2.0, 0.0, 4.0, -5.0));
        expected.put("adjacentSum", List.of(11.0, 4.0, 6.0, 10.0, 9.0));
        expected.put("adjacentMulti", List.of(10.0, 3.0, 9.0, 21.0, 14.0));
        expected.put("adjacentDiffRate", List.of(-0.9, 2.0, 0.0, 7.0 / 3 - 1, 2.0 / 7 - 1));
        for (RecordSet rs : new RecordSet[]{seq(), struct()}) {
            for (Map.Entry<String, List<Double>> job : expected.entrySet()) {
                List<Map<String, Object>> rows = rs.call(job.getKey(), List.of("e1"), List.of("p1"), T0, T1);
                // Only p1 rows are kept, and they are sorted by time so the check does not depend
                // on the order the store returns.
                rows.removeIf(r -> !"p1".equals(r.get("custom_property_id")));
                rows.sort(Comparator.comparing(r -> ((Number) r.get("time")).longValue()));
                List<Double> values = rows.stream().map(r -> toDouble(r.get("value"))).collect(Collectors.toList());
                for (int i = 0; i < 5; i++) {
                    assertEquals(job.getValue().get(i), values.get(i), 1e-9, rs.getId() + " " + job.getKey() + " " + values);
                }
                // The first result carries the time of the first in-window reading, T0 + 1 s, not
                // the time of the earlier row.
                assertEquals(T0 + 1000, ((Number) rows.get(0).get("time")).longValue());
            }
            // getInitLastData keys the last value before T0 by entity and property joined with an
            // underscore.
            assertEquals(Collections.singletonMap("e1_p1", 10.0), rs.call("getInitLastData", List.of("e1"), List.of("p1"), T0));
        }
    }

    @Test
    void dataBrowser() throws IOException {
        RecordSet rs = meta.get(storeModel());
        String db = TestServers.PG_DB;
        String schema = schemaPrefix() + "seq";
        // getSchema returns a map whose data entry lists the table's columns in this order.
        Map<String, Object> tableSchema = rs.call("getSchema", dbConfigId(), db, schema, "seq_data");
        List<Object> columns = column((List<Map<String, Object>>) tableSchema.get("data"), "column_name");
        assertEquals(List.of("id", "custom_property_id", "entity_id", "time", "value"), columns);
        assertEquals(List.of("seq_data"), rs.call("searchTables", dbConfigId(), db, schema, "seq", 10, 0));
        assertTrue(rs.<List<Object>>call("getDatabaseNames", dbConfigId(), "iio").contains(db));
        // The prefix plus s matches the seq and struct schemas but not ddl.
        assertEquals(List.of(schemaPrefix() + "seq", schemaPrefix() + "struct"), rs.call(schemasService(), dbConfigId(), db, schemaPrefix() + "s"));
        // Six rows: the pre-window reading and the five in the window.
        assertEquals(6, rs.<List<?>>call("preview", dbConfigId(), db, schema, "seq_data", 10, 0).size());
        assertEquals(6L, (long) rs.call("previewCount", dbConfigId(), db, schema, "seq_data"));
        // Of the values 10, 1, 3, 3, 7 and 2, those above 2 are 10, 3, 3 and 7, so four rows.
        String sql = "select id, value from seq_data where value > 2";
        assertEquals(4, rs.<List<?>>call("customQuery", dbConfigId(), db, schema, sql, 10, 0).size());
        assertEquals(4L, (long) rs.call("customQueryCount", dbConfigId(), db, schema, sql));
        // The directory is created first so that listing it cannot fail when no export has run
        // before.
        Path exports = Paths.get("target/exports");
        Files.createDirectories(exports);
        // Subtracting one second allows for coarse file modification times; the newest file
        // modified since then is taken as this export.
        long before = System.currentTimeMillis();
        rs.call("exportToExcel", dbConfigId(), db, schema, sql, "req-1");
        try (Stream<Path> files = Files.list(exports)) {
            Path newest = files.filter(f -> f.toFile().lastModified() >= before - 1000)
                    .max(Comparator.comparing(f -> f.toFile().lastModified())).orElseThrow();
            List<String> lines = Files.readAllLines(newest);
            assertEquals(6, lines.size(), lines.toString());
        }
    }

    @Test
    void platformTablesThroughTheJdbcModel() {
        RecordSet jdbc = meta.get(jdbcModel());
        onPlatformDatabase(() -> {
            jdbc.call("dropTable", "g8_items");
            // Columns are given as maps with a type entry, unlike the plain type strings the store
            // jobs use.
            assertTrue(jdbc.<Boolean>call("createTable", "g8_items", map("name", map("type", "String"), "n", map("type", "Integer"))));
            assertTrue(jdbc.<Boolean>call("updateTable", "g8_items", map("flag", map("type", "Boolean"), "extra", map("type", "Long"))));
            // Returns true even though the column none does not exist.
            assertTrue(jdbc.<Boolean>call("dropColumns", "g8_items", List.of("extra", "none")));
            // createData returns the created rows as a record set, with b's given id as the second
            // id.
            RecordSet created = jdbc.call("createData", "g8_items", List.of(map("name", "a", "n", 1, "flag", true),
                    map("id", "b-id", "name", "b", "n", 2, "flag", false)));
            assertEquals(2, created.size());
            assertEquals("b-id", created.getIds()[1]);
            // browse narrows the model to b-id, so updateData changes only b's n.
            jdbc.browse("b-id").call("updateData", "g8_items", map("n", 20));
            List<Map<String, Object>> rows = jdbc.call("searchData", "g8_items", new Filter("n", ">", 1), null, 10, 0, "n desc");
            assertEquals(List.of("b"), column(rows, "name"));
            assertEquals(20, ((Number) rows.get(0).get("n")).intValue());
            // Called on the model with no ids browsed, deleteData removes nothing, as the
            // following count of 2 shows.
            jdbc.call("deleteData", "g8_items");
            assertEquals(2L, (long) jdbc.call("countData", "g8_items", new Filter("name", "in", List.of("a", "b"))));
            // The created record set holds both ids, so this deletes a and b.
            created.call("deleteData", "g8_items");
            assertEquals(0L, (long) jdbc.call("countData", "g8_items", null));
            jdbc.call("dropTable", "g8_items");
            // Once the table is gone, countData fails with AppException.
            assertThrows(AppException.class, () -> jdbc.call("countData", "g8_items", null));
        });
    }

    /**
     * Pulls one field from each row and turns BigDecimal into double so results compare with
     * Double lists; a null row list fails the test.
     */
    protected static List<Object> column(List<Map<String, Object>> rows, String name) {
        assertNotNull(rows);
        return rows.stream().map(r -> toNumber(r.get(name))).collect(Collectors.toList());
    }

    private static Object toNumber(Object value) {
        // Only BigDecimal is converted; Long, Double and other types pass through unchanged, so
        // expected values must have the same type.
        return value instanceof java.math.BigDecimal ? ((java.math.BigDecimal) value).doubleValue() : value;
    }

    private static double toDouble(Object value) {
        // Goes through the string form, so any numeric type or numeric string becomes a double.
        return Double.parseDouble(String.valueOf(value));
    }
}
