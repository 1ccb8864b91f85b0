/*
 * Exercises the iiot_tdengine_store model, where each record describes one TDengine table, through
 * the REST driver. writeKnownData runs first. It creates a sequence-mode store, tde_seq, with one
 * value column plus entity and property tags. It also creates a struct-mode store, tde_struct,
 * with one column per property. It then clears both tables and writes the same known series into
 * each. The tests read these records back by id to check table admin, row CRUD, aggregates and the
 * data browser. URL, T0 and T1 come from TdStoreJobsTest, so both suites use the same server and
 * time window.
 */
package com.lanrilor.iiot.apps.tdstore;

import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import support.TestHost;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static com.lanrilor.iiot.apps.tdstore.TdStoreJobsTest.T0;
import static com.lanrilor.iiot.apps.tdstore.TdStoreJobsTest.T1;
import static com.lanrilor.iiot.apps.tdstore.TdStoreJobsTest.URL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static support.Rows.column;
import static support.Rows.map;
import static support.Rows.number;
import static support.Rows.valueOf;

/** Jobs of iiot_tdengine_store (TdEngineStore), through the REST driver and the TDengine stand-in. */
class TdEngineStoreJobsTest {
    /**
     * A database of its own, so clearing and counting here never touches the td_jobs rows of
     * TdStoreJobsTest.
     */
    private static final String DB = "td_store_jobs";
    /**
     * e1's series, written one second apart starting at T0+1000. It gives sum 16, mean 3.2, median
     * 3 and four distinct values. The variance is 4.16: the squared deviations 4.84, 0.04, 0.04,
     * 14.44 and 1.44 sum to 20.8, divided by 5.
     */
    private static final double[] VALUES = {1, 3, 3, 7, 2};
    /**
     * e2's series, whose median 4 is checked next to e1's 3.
     */
    private static final double[] E2_VALUES = {8, 2, 4};
    private static Meta meta;

    /**
     * Builds the init configuration for one store: a JDBC URL ending in DB, the table name,
     * agg_mode, and the column and tag types. field_list and tag_list are later reported in the
     * order given here.
     */
    private static Map<String, Object> store(String id, String table, String mode, Map<String, Object> fields, Map<String, Object> tags) {
        return map("id", id, "connect_type", "jdbc", "url", URL + "/" + DB, "database", DB, "username", "root",
                "password", "taosdata", "table_name", table, "agg_mode", mode, "table_fields", fields, "table_tags", tags);
    }

    private static RecordSet seq() {
        return meta.get("iiot_tdengine_store", "tde_seq");
    }

    private static RecordSet struct() {
        return meta.get("iiot_tdengine_store", "tde_struct");
    }

    @BeforeAll
    static void writeKnownData() {
        meta = TestHost.meta();
        // init stores the record under the given id, which seq and struct then fetch.
        meta.get("iiot_tdengine_store").call("init", store("tde_seq", "seq_t", "sequence", map("value", "Double"),
                map("entity_id", "String", "custom_property_id", "String")));
        meta.get("iiot_tdengine_store").call("init", store("tde_struct", "struct_t", "struct", map("p1", "Double", "p2", "Double"),
                map("entity_id", "String")));
        // Rows from earlier runs are deleted, so the counts and aggregates below see only the rows
        // written here.
        seq().call("query", "delete from " + DB + ".seq_t");
        struct().call("query", "delete from " + DB + ".struct_t");
        List<Map<String, Object>> seqRows = new ArrayList<>();
        List<Map<String, Object>> structRows = new ArrayList<>();
        // The 10, written 1800000 ms before T0, lies outside [T0, T1]. The adjacent jobs still
        // pair it with the first value inside the window.
        seqRows.add(map("entity_id", "e1", "custom_property_id", "p1", "time", T0 - 1_800_000L, "value", 10));
        structRows.add(map("entity_id", "e1", "time", T0 - 1_800_000L, "p1", 10, "p2", 100));
        for (int i = 0; i < VALUES.length; i++) {
            seqRows.add(map("entity_id", "e1", "custom_property_id", "p1", "time", T0 + 1000L * (i + 1), "value", VALUES[i]));
            // In struct mode the value goes into column p1. p2 is a second column holding 10 times
            // the row number.
            structRows.add(map("entity_id", "e1", "time", T0 + 1000L * (i + 1), "p1", VALUES[i], "p2", 10.0 * (i + 1)));
        }
        for (int i = 0; i < E2_VALUES.length; i++) {
            seqRows.add(map("entity_id", "e2", "custom_property_id", "p1", "time", T0 + 1000L * (i + 1), "value", E2_VALUES[i]));
            structRows.add(map("entity_id", "e2", "time", T0 + 1000L * (i + 1), "p1", E2_VALUES[i], "p2", 0.0));
        }
        // createData returns true once all rows are written.
        assertTrue(seq().<Boolean>call("createData", seqRows));
        assertTrue(struct().<Boolean>call("createData", structRows));
    }

    @Test
    void initAndTableAdmin() {
        // tag_list and field_list follow the key order of table_tags and table_fields passed to
        // init.
        assertEquals(List.of("entity_id", "custom_property_id"), seq().get("tag_list"));
        assertEquals(List.of("value"), seq().get("field_list"));
        assertTrue(seq().<Boolean>call("testConnection", URL, "root", "taosdata"));
        // A wrong password makes testConnection return false rather than throw.
        assertFalse(seq().<Boolean>call("testConnection", URL, "root", "wrong"));
        assertTrue(seq().<Boolean>call("existsTable", DB, "seq_t"));
        meta.get("iiot_tdengine_store").call("init", store("tde_admin", "admin_t", "sequence", map(), map()));
        RecordSet admin = meta.get("iiot_tdengine_store", "tde_admin");
        // The admin store is created with no columns, and its table does not exist until
        // createTable.
        assertFalse(admin.<Boolean>call("existsTable", DB, "admin_t"));
        assertTrue(admin.<Boolean>call("createTable", "admin_t", map("a", "Double"), map("k", "String")));
        // Adding column b is reported as true; passing b alone a second time is reported as false.
        assertTrue(admin.<Boolean>call("updateTable", "admin_t", map("a", "Double", "b", "Boolean")));
        assertFalse(admin.<Boolean>call("updateTable", "admin_t", map("b", "Boolean")));
        admin.call("dropTable");
        assertFalse(admin.<Boolean>call("existsTable", DB, "admin_t"));
    }

    @Test
    void rowCrud() {
        Filter e1 = Filter.equal("entity_id", "e1");
        // e1 has six rows: the one before T0 and the five from VALUES. From T0+2000 on, four
        // remain.
        assertEquals(6L, (long) seq().call("countData", e1));
        assertEquals(4L, (long) seq().call("countData", Filter.AND(e1, new Filter("time", ">=", T0 + 2000))));
        // Rows above 2, in time order, include the 10 written before T0: 10, 3, 3, 7.
        List<Map<String, Object>> rows = seq().call("searchData", Filter.AND(e1, new Filter("value", ">", 2)), List.of("*"), 10, 0, "time");
        assertEquals(List.of(10.0, 3.0, 3.0, 7.0), column(rows, "value"));
        // An in filter given the string 7 still matches the numeric value 7.
        assertEquals(List.of(7.0), column(seq().call("searchData", new Filter("value", "in", List.of("7")), null, 10, 0, ""), "value"));
        RecordSet extra = meta.get("iiot_tdengine_store", "tde_seq");
        // The e9 row sits at T1+1000, outside the window the aggregate tests use, and is deleted
        // again at the end.
        assertTrue(extra.<Boolean>call("createData", List.of(map("entity_id", "e9", "custom_property_id", "p1", "time", T1 + 1000, "value", 1))));
        // updateData finds the row by its time, passed as a string, together with its tags, and
        // replaces value 1 with 5.
        assertTrue(extra.<Boolean>call("updateData", map("time", String.valueOf(T1 + 1000), "entity_id", "e9", "custom_property_id", "p1", "value", 5)));
        assertEquals(List.of(5.0), column(extra.call("searchData", Filter.equal("entity_id", "e9"), null, 10, 0, ""), "value"));
        // deleteData takes the row times as strings; afterwards e9 counts zero rows.
        assertTrue(extra.<Boolean>call("deleteData", List.of(String.valueOf(T1 + 1000))));
        assertEquals(0L, (long) extra.call("countData", Filter.equal("entity_id", "e9")));
    }

    @Test
    void aggregatesStateAndAdjacentValues() {
        Map<String, Double> expected = new LinkedHashMap<>();
        expected.put("max", 7.0);
        expected.put("min", 1.0);
        expected.put("sum", 16.0);
        expected.put("avg", 3.2);
        expected.put("first", 1.0);
        expected.put("last", 2.0);
        expected.put("count", 5.0);
        expected.put("spread", 6.0);
        expected.put("discount", 4.0);
        expected.put("variance", 4.16);
        expected.put("stddev", Math.sqrt(4.16));
        expected.put("middle", 3.0);
        // Both storage modes must give the same numbers for property p1 of e1 over [T0, T1].
        for (RecordSet rs : new RecordSet[]{seq(), struct()}) {
            for (Map.Entry<String, Double> job : expected.entrySet()) {
                Map<String, Object> row = valueOf(rs.call(job.getKey(), List.of("e1"), List.of("p1"), T0, T1), "p1");
                assertEquals(job.getValue(), number(row.get("value")), 1e-9, rs.getId() + " " + job.getKey());
                assertEquals("e1", row.get("entity_id"));
            }
            // With two entities, middle returns one row for each. e1 sorted as 1, 2, 3, 3, 7 gives
            // 3, and e2 sorted as 2, 4, 8 gives 4. Sorting by entity_id fixes the order.
            List<Map<String, Object>> middles = rs.call("middle", List.of("e1", "e2"), List.of("p1"), T0, T1);
            middles.sort(Comparator.comparing(r -> String.valueOf(r.get("entity_id"))));
            assertEquals(List.of(3.0, 4.0), column(middles, "value"), rs.getId() + " middle of two entities");
            // state returns one row per run of equal values, with its duration. 1 lasts 1000 ms,
            // the two 3s together 2000, and 7 another 1000. The last value, 2, lasts from T0+5000
            // to T1, that is T1 - T0 - 5000.
            List<Map<String, Object>> states = rs.call("state", List.of("e1"), List.of("p1"), T0, T1);
            states.sort(Comparator.comparing(r -> ((java.util.Date) r.get("time")).getTime()));
            assertEquals(List.of(1.0, 3.0, 7.0, 2.0), column(states, "value"), rs.getId());
            assertEquals(List.of(1000.0, 2000.0, 1000.0, (double) (T1 - T0 - 5000)), column(states, "duration"), rs.getId());
            // Results can hold rows of other properties, so only p1 rows are kept. The first
            // difference, 1 - 10 = -9, pairs the first value in the window with the one before T0.
            List<Map<String, Object>> diffs = rs.call("adjacentDiff", List.of("e1"), List.of("p1"), T0, T1);
            diffs.removeIf(r -> !"p1".equals(r.get("custom_property_id")));
            assertEquals(List.of(-9.0, 2.0, 0.0, 4.0, -5.0), column(diffs, "value"), rs.getId());
            // Sums of neighbours over 10, 1, 3, 3, 7, 2 give 11, 4, 6, 10, 9.
            List<Map<String, Object>> sums = rs.call("adjacentSum", List.of("e1"), List.of("p1"), T0, T1);
            sums.removeIf(r -> !"p1".equals(r.get("custom_property_id")));
            assertEquals(List.of(11.0, 4.0, 6.0, 10.0, 9.0), column(sums, "value"), rs.getId());
        }
    }

    @Test
    void dataBrowser() throws IOException {
        RecordSet rs = meta.get("iiot_tdengine_store");
        // Within DB, only seq_t matches the name filter seq.
        assertEquals(List.of("seq_t"), rs.call("searchTables", "tdengine_local", DB, "seq", 10, 0));
        assertTrue(rs.<List<Object>>call("getDatabaseNames", "tdengine_local", "store_jobs").contains(DB));
        Map<String, Object> schema = rs.call("getSchema", "tdengine_local", DB, "seq_t");
        // Columns come back with time first, then the field, then the tags.
        assertEquals(List.of("time", "value", "entity_id", "custom_property_id"),
                ((List<Map<String, Object>>) schema.get("data")).stream().map(r -> r.get("COLUMN_NAME")).collect(Collectors.toList()));
        // Nine rows: e1's six and e2's three.
        assertEquals(9, rs.<List<?>>call("preview", "tdengine_local", DB, "seq_t", 10, 0).size());
        assertEquals(9L, (long) rs.call("previewCount", "tdengine_local", DB, "seq_t"));
        // Above 2 are e1's 10, 3, 3 and 7 and e2's 8 and 4, six rows in all.
        String sql = "select time, value from seq_t where value > 2";
        assertEquals(6, rs.<List<?>>call("customQuery", "tdengine_local", DB, sql, 10, 0).size());
        assertEquals(6L, (long) rs.call("customQueryCount", "tdengine_local", DB, sql));
        Path exports = Paths.get("target/exports");
        Files.createDirectories(exports);
        // The export is found as the newest file in target/exports modified no earlier than one
        // second before the call.
        long before = System.currentTimeMillis();
        rs.call("exportToExcel", "tdengine_local", DB, sql, "req-td");
        try (Stream<Path> files = Files.list(exports)) {
            Path newest = files.filter(f -> f.toFile().lastModified() >= before - 1000)
                    .max(Comparator.comparing(f -> f.toFile().lastModified())).orElseThrow();
            // The export is checked only by its line count of 8.
            assertEquals(8, Files.readAllLines(newest).size());
        }
    }
}
