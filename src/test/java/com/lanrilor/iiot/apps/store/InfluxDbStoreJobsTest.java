/*
 * Exercises the InfluxQL jobs of the iiot_influxdb record set over HTTP against a local InfluxDB.
 * writeKnownData recreates influx_jobs and writes an e1_p1 double series, one e1_p10 point and two
 * e1_s1 strings. The tests then check connection handling, database and retention-policy
 * administration, writes, filtered and grouped queries, aggregates and the data-browser calls. All
 * tests share the static influx connection and the database. connect switches the connection and
 * restores the HTTP one before it returns. writes adds e1_s2 and device_tag_value_int points,
 * which later checks either filter out or expect. Times come back as epoch milliseconds or as
 * formatted strings depending on the job, and numbers as doubles.
 */
package com.lanrilor.iiot.apps.store;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import support.TestHost;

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

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static support.Rows.column;
import static support.Rows.map;
import static support.Rows.number;
import static support.Rows.valueOf;

/** InfluxQL jobs of iiot_influxdb, against the InfluxDB 1.6.7 of stubs/servers.sh. */
class InfluxDbStoreJobsTest {
    /**
     * Taken from the system property influxdb.port, defaulting to 58086.
     */
    static final int PORT = Integer.getInteger("influxdb.port", 58086);
    static final String DB = "influx_jobs";
    static final long T0 = 1704067200000L;
    static final long T1 = T0 + 60_000L;
    static final String DOUBLE = "device_tag_value_double";
    /**
     * Within [T0, T1) these give min 1, max 7, sum 16 and mean 16 / 5 = 3.2. The earlier 10 stays
     * outside every window that starts at T0.
     */
    private static final double[] VALUES = {1, 3, 3, 7, 2};

    static RecordSet influx;

    /**
     * The URL path carries the database name, with a blank user name and password.
     */
    static Map<String, Object> httpRecord(String db) {
        return map("connect_type", "http", "url", "http://127.0.0.1:" + PORT + "/" + db, "username", "", "password", "");
    }

    /** Writes e1_p1 = 1, 3, 3, 7, 2 one second apart from T0, a 10 half an hour before, and e1_s1 off, on. */
    @BeforeAll
    static void writeKnownData() {
        influx = TestHost.meta().get("iiot_influxdb");
        influx.call("init", httpRecord(DB));
        influx.call("deleteDB", DB);
        influx.call("createDB", DB);
        List<Map<String, String>> tags = new ArrayList<>();
        List<Map<String, Object>> fields = new ArrayList<>();
        tags.add(Map.of("entity_id", "e1", "custom_property_id", "e1_p1"));
        // ts is an extra field, which is why getSchema lists it. This 10 is the earliest point, so
        // getFirstTime returns its time, and queryGroup's unbounded max for e1_p1 is 10.
        fields.add(map("current_value", 10.0, "qs", "good", "ts", 1, "time", T0 - 1_800_000L));
        for (int i = 0; i < VALUES.length; i++) {
            tags.add(Map.of("entity_id", "e1", "custom_property_id", "e1_p1"));
            fields.add(map("current_value", VALUES[i], "qs", "good", "ts", 1, "time", T0 + 1000L * (i + 1)));
        }
        // e1_p10 lets the tests check that filters by exact id leave it out, while grouped results
        // show it as a second series.
        tags.add(Map.of("entity_id", "e1", "custom_property_id", "e1_p10"));
        fields.add(map("current_value", 100.0, "qs", "good", "ts", 1, "time", T0 + 2000));
        // The batch holds six e1_p1 points and the e1_p10 point, seven rows in DOUBLE, which
        // previewCount relies on.
        assertEquals("success", influx.call("batchInsert", DB, DOUBLE, "", tags, fields));
        assertEquals("success", insert("e1_s1", "off", T0 + 1000));
        assertEquals("success", insert("e1_s1", "on", T0 + 3000));
    }

    /**
     * Writes one string point with its time given in milliseconds, as the precision argument
     * states.
     */
    static String insert(String property, Object value, long time) {
        return influx.call("insert", DB, "device_tag_value_string", "", Map.of("entity_id", "e1", "custom_property_id", property),
                map("current_value", value, "qs", "good", "ts", 1), time, "MILLISECONDS");
    }

    /** The values of the first series of a result grouped by custom_property_id. */
    static List<Map<String, Object>> values(List<Map<String, Object>> groups) {
        // Unchecked cast: each group keeps its rows as a list under "values".
        return (List<Map<String, Object>>) groups.get(0).get("values");
    }

    @Test
    void connect() {
        // The ip form gives the database separately instead of in the URL, and getDatabase still
        // reports it.
        influx.call("init", map("connect_type", "ip", "ip", "127.0.0.1", "port", PORT, "database", DB));
        assertEquals(DB, influx.call("getDatabase"));
        Tuple<Boolean, String> good = influx.call("testConnection", httpRecord(DB));
        assertTrue(good.getItem1(), good.getItem2());
        // Nothing listens on port 1, so the connection test must report false instead of throwing.
        Tuple<Boolean, String> bad = influx.call("testConnection", map("connect_type", "ip", "ip", "127.0.0.1", "port", 1));
        assertFalse(bad.getItem1());
        assertTrue(influx.<Boolean>call("ping"));
        // init after close opens a new connection. Restoring httpRecord leaves later tests with
        // the same connection the setup used.
        influx.call("close");
        influx.call("init", httpRecord(DB));
        assertTrue(influx.<Boolean>call("ping"));
        assertEquals(DB, influx.call("getDatabase"));
    }

    @Test
    void databasesAndRetentionPolicies() {
        // Deleting first means the test starts without influx_other even if an earlier run stopped
        // midway.
        influx.call("deleteDB", "influx_other");
        assertFalse(influx.<Boolean>call("existsDB", "influx_other"));
        influx.call("createDB", "influx_other");
        assertTrue(influx.<Boolean>call("existsDB", "influx_other"));
        assertFalse(influx.<Boolean>call("existsRetentionPolicyForDatabase", "influx_other", "rp30"));
        influx.call("createRetentionPolicyForDatabase", "influx_other", "rp30", "30d", false);
        assertTrue(influx.<Boolean>call("existsRetentionPolicyForDatabase", "influx_other", "rp30"));
        // The policy's duration is read back in days: 30d gives 30, and after the update 60.
        assertEquals(30, (int) influx.call("getRetentionPolicyDayForDatabase", "influx_other", "rp30"));
        influx.call("updateRetentionPolicyForDatabase", "influx_other", "rp30", "60d");
        assertEquals(60, (int) influx.call("getRetentionPolicyDayForDatabase", "influx_other", "rp30"));
        influx.call("deleteDB", "influx_other");
        assertFalse(influx.<Boolean>call("existsDB", "influx_other"));

        influx.call("createRetentionPolicy", "rp7", "7d", 1, false);
        // An empty database name makes the call use the current database, where rp7 was just
        // created.
        assertEquals(7, (int) influx.call("getRetentionPolicyDayForDatabase", "", "rp7"));
        // autogen reports 0 because its duration is unlimited.
        assertEquals(0, (int) influx.call("getRetentionPolicyDayForDatabase", "", "autogen"));
        // The cast gives null a type, so it goes in as one argument.
        assertTrue(influx.<Double>call("getDiskSize", (Filter) null) > 0);
    }

    @Test
    void writes() {
        assertEquals("success", insert("e1_s2", "idle", T0 + 1000));
        // Only current_value is kept from each row, so time and tags don't affect the comparison.
        assertEquals(List.of(map("current_value", "idle")), influx.<List<Map<String, Object>>>call("query",
                "select current_value from device_tag_value_string where custom_property_id = 'e1_s2'").stream()
                .map(r -> map("current_value", r.get("current_value"))).collect(Collectors.toList()));

        Map<String, String> e9 = Map.of("entity_id", "e9", "custom_property_id", "e9_p1");
        // Each point is a map of tags and fields, and its time sits inside fields.
        assertEquals("success", influx.call("batchInsert2", "device_tag_value_int", List.of(
                map("tags", e9, "fields", map("time", T0 + 1000, "current_value", 4, "qs", "good")),
                map("tags", e9, "fields", map("time", T0 + 2000, "current_value", 6, "qs", "bad")))));
        String select = "select current_value, qs from device_tag_value_int where entity_id = 'e9'";
        assertEquals(List.of(4.0, 6.0), column(influx.call("query", select), "current_value"));
        // The quality strings are read back as numbers: "good" as 1.0 and "bad" as 0.0.
        assertEquals(List.of(1.0, 0.0), column(influx.call("query", select), "qs"));

        // replaces the point at T0 + 2000 only
        influx.call("updateByTag", List.of(e9), List.of(T0 + 2000), List.of(e9),
                List.of(map("current_value", 60, "qs", 1, "time", T0 + 2000)), DB, "", "device_tag_value_int");
        // Only the point at T0 + 2000 changed; the 4 at T0 + 1000 is untouched.
        assertEquals(List.of(4.0, 60.0), column(influx.call("query", select), "current_value"));
        // The ms suffix makes the InfluxQL time literal milliseconds, so exactly the point at T0 +
        // 1000 is removed.
        influx.call("delete", "delete from device_tag_value_int where entity_id = 'e9' and time = " + (T0 + 1000) + "ms");
        assertEquals(List.of(60.0), column(influx.call("query", select), "current_value"));
    }

    @Test
    void queries() {
        // [T0, T0 + 6000) holds all five e1_p1 points.
        Filter window = Filter.AND(new Filter("time", ">=", T0), new Filter("time", "<", T0 + 6000));
        // e1_p10 is neither of these
        Filter p1 = Filter.AND(new Filter("custom_property_id", "in", List.of("e1_p1", "e1_p2")), window);
        // Rows come newest first: 2 at T0 + 5000, 7 at T0 + 4000, 3 at T0 + 3000, and limit 3
        // stops there. Here time is a formatted string, not milliseconds.
        List<Map<String, Object>> rows = influx.call("queryByFilter", p1, "", "", DOUBLE, "custom_property_id,current_value", 3, 0);
        assertEquals(List.of(2.0, 7.0, 3.0), column(rows, "current_value"));
        assertEquals("2024-01-01T00:00:05Z", rows.get(0).get("time"));
        Filter both = Filter.AND(new Filter("custom_property_id", "in", List.of("e1_p1", "e1_p10")), window);
        // The 2-second windows come newest first. [T0 + 4000, T0 + 6000) ends on 2, the middle
        // window gives 3, and [T0, T0 + 2000) gives 1.
        List<Map<String, Object>> perTwoSeconds = influx.call("queryByFilterAndFrequency", both, "", "", DOUBLE, "current_value", 10, 0, "2s");
        assertEquals(List.of(2.0, 3.0, 1.0), column(perTwoSeconds.stream().filter(r -> "e1_p1".equals(r.get("custom_property_id")))
                .collect(Collectors.toList()), "current_value"));
        assertTrue(column(perTwoSeconds.stream().filter(r -> "e1_p10".equals(r.get("custom_property_id")))
                .collect(Collectors.toList()), "current_value").contains(100.0));
        // All five e1_p1 points count; e1_p2 has no data.
        assertEquals(5L, (long) influx.call("queryCountByFilter", p1, "current_value", "", "", DOUBLE));

        // Filtering by time alone keeps both properties, so grouping gives 5 for e1_p1 and 1 for
        // e1_p10.
        List<Map<String, Object>> counts = influx.call("queryCountGroupByFilter", window, "", "", DOUBLE, "current_value", "custom_property_id");
        assertEquals(List.of(5.0, 1.0), counts.stream().map(g -> number(values(List.of(g)).get(0).get("value"))).collect(Collectors.toList()));
        List<Map<String, Object>> grouped = influx.call("queryGroupByFilter", p1, "", "", DOUBLE, T0, "custom_property_id", "2s");
        // The tags show the property without its entity prefix: p1, not e1_p1.
        assertEquals(Map.of("entity_id", "e1", "custom_property_id", "p1"), grouped.get(0).get("tags"));
        // Three 2-second windows from T0 give 1, 3 and 7.
        assertEquals(List.of(1.0, 3.0, 7.0), column(values(grouped), "value"));
        // This raw query has no time bound, so e1_p1's max is the 10 written before T0.
        List<Map<String, Object>> max = influx.call("queryGroup", "select max(current_value) from " + DOUBLE + " group by custom_property_id");
        assertEquals(List.of(10.0, 100.0), column(max, "max"));
        assertEquals(List.of("e1_p1", "e1_p10"), max.stream().map(r -> r.get("custom_property_id")).collect(Collectors.toList()));

        // Limit 2 with offset 1 over the ascending 1, 3, 3, 7, 2 leaves the 3s at T0 + 2000 and T0
        // + 3000. This job returns times as Long.
        List<Map<String, Object>> page = influx.call("searchDataPage", DOUBLE, List.of("e1"), List.of("p1"), T0, T1, 2, 1);
        assertEquals(List.of(3.0, 3.0), column(page, "current_value"));
        assertEquals(List.of(T0 + 2000, T0 + 3000), page.stream().map(r -> r.get("time")).collect(Collectors.toList()));
        assertEquals("p1", page.get(0).get("custom_property_id"));
        // This is the earliest point in the database: the 10.
        assertEquals(T0 - 1_800_000L, (long) influx.call("getFirstTime"));
    }

    @Test
    void perMeasurementAggregates() {
        // Map.of has no fixed order, which is fine because each job is checked on its own by key.
        Map<String, Double> expected = Map.of("queryMin", 1.0, "queryMax", 7.0, "queryMean", 3.2, "querySum", 16.0,
                "queryRange", 6.0, "queryFirst", 1.0, "queryLast", 2.0);
        for (Map.Entry<String, Double> job : expected.entrySet()) {
            List<Map<String, Object>> groups = influx.call(job.getKey(), "", "", DOUBLE, List.of("e1"), List.of("p1"), T0, T1);
            assertEquals(Map.of("entity_id", "e1", "custom_property_id", "p1"), groups.get(0).get("tags"), job.getKey());
            assertEquals(job.getValue(), number(values(groups).get(0).get("value")), 1e-9, job.getKey());
        }
        // This job takes full property ids and returns one group per id, with last values 2 and
        // 100.
        List<Map<String, Object>> last = influx.call("queryLastByCustomPropertyId", "", "", DOUBLE, List.of("e1_p1", "e1_p10"), T0, T1);
        assertEquals(List.of(2.0, 100.0), last.stream().map(g -> number(values(List.of(g)).get(0).get("value"))).collect(Collectors.toList()));
        // Last value per 2-second window over [T0, T0 + 6000): 1, then 3 from 3 and 3, then 2 from
        // 7 and 2.
        List<Map<String, Object>> lastGroup = influx.call("queryLastGroup", "", "", DOUBLE, List.of("e1"), List.of("p1"), T0, T0 + 6000, "2s", "custom_property_id");
        assertEquals(List.of(1.0, 3.0, 2.0), column(values(lastGroup), "value"));
    }

    @Test
    void windowAggregates() {
        Map<String, Double> expected = new LinkedHashMap<>();
        expected.put("max", 7.0);
        expected.put("min", 1.0);
        expected.put("avg", 3.2);
        expected.put("sum", 16.0);
        expected.put("spread", 6.0);
        expected.put("first", 1.0);
        expected.put("last", 2.0);
        expected.put("count", 5.0);
        // 1, 3, 3, 7, 2 hold four distinct values. Their median is 3 and their spread is 7 - 1 =
        // 6.
        expected.put("discount", 4.0);
        expected.put("middle", 3.0);
        for (Map.Entry<String, Double> job : expected.entrySet()) {
            Map<String, Object> row = valueOf(influx.call(job.getKey(), List.of("e1"), List.of("p1"), T0, T1), "p1");
            assertEquals(job.getValue(), number(row.get("value")), 1e-9, job.getKey());
            assertEquals("e1", row.get("entity_id"), job.getKey());
            // Whole-window aggregates are stamped with the window start, T0.
            assertEquals(T0, row.get("time"), job.getKey());
        }
        assertEquals("on", valueOf(influx.call("last", List.of("e1"), List.of("s1"), T0, T1), "s1").get("value"));
        // count also works on strings: off and on give 2.
        assertEquals(2.0, number(valueOf(influx.call("count", List.of("e1"), List.of("s1"), T0, T1), "s1").get("value")));
        List<Map<String, Object>> distinct = influx.call("distinct", List.of("e1"), List.of("p1", "s1"), T0, T1);
        // Doubles and strings are turned into text and sorted, so the job's row order doesn't
        // matter.
        assertEquals(List.of("1.0", "2.0", "3.0", "7.0", "off", "on"), distinct.stream().map(r -> String.valueOf(r.get("value"))).sorted()
                .collect(Collectors.toList()));
    }

    @Test
    void aggregatesByTime() {
        Map<String, List<Double>> expected = new LinkedHashMap<>();
        expected.put("maxByTime", List.of(1.0, 3.0, 7.0));
        expected.put("minByTime", List.of(1.0, 3.0, 2.0));
        expected.put("sumByTime", List.of(1.0, 6.0, 9.0));
        expected.put("avgByTime", List.of(1.0, 3.0, 4.5));
        expected.put("firstByTime", List.of(1.0, 3.0, 7.0));
        expected.put("lastByTime", List.of(1.0, 3.0, 2.0));
        expected.put("countByTime", List.of(1.0, 2.0, 2.0));
        expected.put("spreadByTime", List.of(0.0, 0.0, 5.0));
        expected.put("discountByTime", List.of(1.0, 1.0, 2.0));
        expected.put("middleByTime", List.of(1.0, 3.0, 4.5));
        for (Map.Entry<String, List<Double>> job : expected.entrySet()) {
            // The 2 is the interval in seconds. The windows hold {1}, {3, 3} and {7, 2}, which
            // gives sums 1, 6, 9, a mean and median of 4.5 for the last window, and a spread there
            // of 7 - 2 = 5.
            List<Map<String, Object>> rows = influx.call(job.getKey(), List.of("e1"), List.of("p1"), 2, T0, T0 + 6000);
            // The rows are sorted by time first, so the checks don't depend on the order the job
            // returns.
            rows.sort(Comparator.comparing(r -> (Long) r.get("time")));
            assertEquals(job.getValue(), column(rows, "value"), job.getKey());
            assertEquals(List.of(T0, T0 + 2000, T0 + 4000), rows.stream().map(r -> r.get("time")).collect(Collectors.toList()), job.getKey());
        }
        // a day begins at midnight in Shanghai, 16:00 UTC
        List<Map<String, Object>> days = influx.call("maxByTime", List.of("e1"), List.of("p1"), 86400, T0 - 600_000L, T1);
        // The one day bucket starts at T0 - 8 h. The read starts at T0 - 600000, which leaves out
        // the 10 at T0 - 1800000, so the max is 7.
        assertEquals(List.of(T0 - 8 * 3_600_000L), days.stream().map(r -> r.get("time")).collect(Collectors.toList()));
        assertEquals(List.of(7.0), column(days, "value"));
    }

    @Test
    void adjacentValues() {
        Map<String, List<Double>> adjacent = new LinkedHashMap<>();
        // The first 1 pairs with the 10 written before T0: 1 - 10 = -9, sum 11, product 10, rate
        // -0.9. After that each value pairs with its predecessor: 3 - 1 = 2, 7 - 3 = 4, 2 - 7 =
        // -5.
        adjacent.put("adjacentDiff", List.of(-9.0, 2.0, 0.0, 4.0, -5.0));
        adjacent.put("adjacentSum", List.of(11.0, 4.0, 6.0, 10.0, 9.0));
        adjacent.put("adjacentMulti", List.of(10.0, 3.0, 9.0, 21.0, 14.0));
        // Each rate is current / previous - 1: for example 7/3 - 1 and 2/7 - 1.
        adjacent.put("adjacentDiffRate", List.of(-0.9, 2.0, 0.0, 7.0 / 3 - 1, 2.0 / 7 - 1));
        for (Map.Entry<String, List<Double>> job : adjacent.entrySet()) {
            List<Double> values = column(influx.call(job.getKey(), List.of("e1"), List.of("p1"), T0, T1), "value");
            assertEquals(5, values.size(), job.getKey());
            for (int i = 0; i < 5; i++) {
                assertEquals(job.getValue().get(i), values.get(i), 1e-9, job.getKey() + values);
            }
        }
        // The last value at or before T0 + 3500 is the 3 at T0 + 3000, keyed by the full property
        // id.
        assertEquals(Map.of("e1_p1", 3.0), influx.call("getInitLastData", List.of("e1"), List.of("p1"), T0 + 3500));
        // The 10 lies exactly at this time, yet the result is empty, so only strictly earlier
        // points count.
        assertEquals(Map.of(), influx.call("getInitLastData", List.of("e1"), List.of("p1"), T0 - 1_800_000L));
        // device_tag_value_int exists only through the e9 points that writes stores. The string
        // measurement is not listed.
        assertEquals(List.of("device_tag_value_int", DOUBLE), influx.call("getAdjacentMeasurements"));
    }

    @Test
    void dataBrowser() throws Exception {
        String record = "influxdb_local";
        assertTrue(influx.<List<Object>>call("getDatabaseNames", record, "influx_j").contains(DB));
        // An empty prefix lists every database except _internal.
        assertFalse(influx.<List<Object>>call("getDatabaseNames", record, "").contains("_internal"));
        // device_tag_value_int is dropped before comparing because its presence depends on writes
        // having run.
        assertEquals(List.of(DOUBLE, "device_tag_value_string"), influx.<List<Object>>call("searchTables", record, DB, "_value_", 10, 0)
                .stream().filter(t -> !"device_tag_value_int".equals(t)).collect(Collectors.toList()));
        Map<String, Object> schema = influx.call("getSchema", record, DB, DOUBLE);
        // Tag keys come first, then field keys, each group in alphabetical order.
        assertEquals(List.of("custom_property_id", "entity_id", "current_value", "qs", "ts"),
                ((List<Map<String, Object>>) schema.get("data")).stream().map(c -> c.get("COLUMN_NAME")).collect(Collectors.toList()));
        // These are the first two rows in ascending time: the 10, then the 1 at T0 + 1000.
        assertEquals(List.of(10.0, 1.0), column(influx.call("preview", record, DB, DOUBLE, 2, 0), "current_value"));
        // Six e1_p1 rows plus one e1_p10 row.
        assertEquals(7L, (long) influx.call("previewCount", record, DB, DOUBLE));
        String sql = "select current_value from " + DOUBLE + " where custom_property_id = 'e1_p1' and time >= " + T0 + "ms;";
        // The query matches 1, 3, 3, 7, 2, and limit 2 with offset 1 gives 3, 3. The count below
        // ignores paging and gives 5.
        assertEquals(List.of(3.0, 3.0), column(influx.call("customQuery", record, DB, sql, 2, 1), "current_value"));
        assertEquals(5L, (long) influx.call("customQueryCount", record, DB, sql));

        Path exports = Paths.get("target/exports");
        Files.createDirectories(exports);
        // The export is found by modification time. The one-second slack allows for coarse
        // file-system timestamps.
        long before = System.currentTimeMillis();
        influx.call("exportToExcel", record, DB, sql, "req-influx");
        try (Stream<Path> files = Files.list(exports)) {
            Path newest = files.filter(f -> f.toFile().lastModified() >= before - 1000)
                    .max(Comparator.comparing(f -> f.toFile().lastModified())).orElseThrow();
            assertEquals(7, Files.readAllLines(newest).size());
        }
    }
}
