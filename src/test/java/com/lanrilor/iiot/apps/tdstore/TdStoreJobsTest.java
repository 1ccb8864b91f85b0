/*
 * Runs the jobs of the iiot_tdengine record set by name through td.call against a TDengine server
 * reached by a REST JDBC URL. writeKnownData runs once before the tests. It empties td_jobs,
 * creates the four supertables and writes a fixed e1_p1 series plus a few string and int readings.
 * Each expected number below is traced from that series. The tests share the static td and its
 * data, and each row a test adds uses a property or entity that the other tests' assertions do not
 * read.
 */
package com.lanrilor.iiot.apps.tdstore;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import support.TestHost;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static support.Rows.column;
import static support.Rows.map;
import static support.Rows.number;
import static support.Rows.valueOf;

/** Jobs of iiot_tdengine (TDStore), through the REST driver and the TDengine stand-in the host starts. */
class TdStoreJobsTest {
    /**
     * The port comes from the system property tdengine.port and falls back to 56041; each call
     * appends the database as URL + "/" + DB.
     */
    static final String URL = "jdbc:TAOS-RS://127.0.0.1:" + Integer.getInteger("tdengine.port", 56041);
    static final String DB = "td_jobs";
    /**
     * T1 is 60 s after T0. Most jobs take the window [T0, T1], which holds all five VALUES
     * readings but not the older 10.0 row.
     */
    static final long T0 = 1704067200000L;
    static final long T1 = T0 + 60_000L;
    static final String DOUBLE = "device_tag_value_double";
    /**
     * The %s takes each supertable's value column type; time, quality qs and the two tags are the
     * same in all four.
     */
    static final String SCHEMA = "(time TIMESTAMP, current_value %s, qs NCHAR(16)) TAGS (entity_id NCHAR(64), custom_property_id NCHAR(128))";
    /**
     * These are the e1_p1 readings in the window. Min 1, max 7, sum 16, mean 3.2. Population
     * variance is (4.84+0.04+0.04+14.44+1.44)/5 = 4.16. There are 4 distinct values, and the
     * median of 1,2,3,3,7 is 3.
     */
    private static final double[] VALUES = {1, 3, 3, 7, 2};

    static RecordSet td;

    /**
     * deleteDB drops what earlier runs left, so the counts asserted later see only this data; init
     * is repeated after the drop before the tables are created.
     */
    @BeforeAll
    static void writeKnownData() {
        td = TestHost.meta().get("iiot_tdengine");
        td.call("init", map("connect_type", "jdbc", "url", URL + "/" + DB, "username", "root", "password", "taosdata"));
        td.call("deleteDB", DB);
        td.call("init", map("connect_type", "jdbc", "url", URL + "/" + DB, "username", "root", "password", "taosdata"));
        // This makes four supertables, device_tag_value_double, _int, _string and _boolean, from
        // the same schema.
        for (String[] type : new String[][]{{"double", "DOUBLE"}, {"int", "INT"}, {"string", "NCHAR(64)"}, {"boolean", "BOOL"}}) {
            td.call("createTable", DB, "device_tag_value_" + type[0], String.format(SCHEMA, type[1]));
        }
        List<Map<String, String>> tags = new ArrayList<>();
        List<Map<String, Object>> fields = new ArrayList<>();
        // The first row, 10.0, is 30 minutes before T0 and outside every window. It is still the
        // previous value that the adjacent jobs use for the first reading, the value the condition
        // spans start from, and the earliest time getFirstTime reports.
        tags.add(Map.of("entity_id", "e1", "custom_property_id", "e1_p1"));
        fields.add(map("current_value", 10.0, "qs", "good", "time", T0 - 1_800_000L));
        // Reading i is stamped T0 + 1000·(i+1), which puts the five values one second apart, from
        // T0 + 1000 to T0 + 5000.
        for (int i = 0; i < VALUES.length; i++) {
            tags.add(Map.of("entity_id", "e1", "custom_property_id", "e1_p1"));
            fields.add(map("current_value", VALUES[i], "qs", "good", "time", T0 + 1000L * (i + 1)));
        }
        // batchInsert pairs tags.get(i) with fields.get(i), and both lists hold six entries.
        assertEquals("success", td.call("batchInsert", DB, DOUBLE, "", tags, fields));
        assertEquals("success", insert("device_tag_value_string", "e1_s1", "off", T0 + 1000));
        assertEquals("success", insert("device_tag_value_string", "e1_s1", "on", T0 + 3000));
        assertEquals("success", insert("device_tag_value_int", "e1_p2", 5, T0 + 1000));
        assertEquals("success", insert("device_tag_value_int", "e1_p2", 6, T0 + 2000));
    }

    /**
     * Writes one good-quality reading for entity e1, with its time in milliseconds; the result is
     * compared with "success".
     */
    static String insert(String measurement, String property, Object value, long time) {
        return td.call("insert", DB, measurement, "", Map.of("entity_id", "e1", "custom_property_id", property),
                map("current_value", value, "qs", "good"), time, "MILLISECONDS");
    }

    @Test
    void connectDatabasesAndRetention() {
        Tuple<Boolean, String> good = td.call("testConnection", map("url", URL + "/" + DB, "username", "root", "password", "taosdata"));
        assertTrue(good.getItem1(), good.getItem2());
        // This check connects by ip and port instead of a URL and uses a wrong password, and it
        // must report failure.
        Tuple<Boolean, String> bad = td.call("testConnection", map("connect_type", "ip", "ip", "127.0.0.1",
                "port", Integer.getInteger("tdengine.port", 56041), "username", "root", "password", "wrong"));
        assertFalse(bad.getItem1());
        assertTrue(td.<Boolean>call("ping"));
        assertEquals(DB, td.call("getDatabase"));
        assertFalse(td.<Boolean>call("existsDB", "td_other"));
        td.call("createDB", "td_other");
        assertTrue(td.<Boolean>call("existsDB", "td_other"));
        td.call("deleteDB", "td_other");
        assertFalse(td.<Boolean>call("existsDB", "td_other"));
        // The duration strings use days, but existsRetentionPolicyForDatabase matches minutes:
        // 3650 days × 1440 = 5256000m, while the old 30 days would be 43200m.
        td.call("createRetentionPolicy", "rp", "30d", 1, true);
        assertEquals(30, (int) td.call("getRetentionPolicyDayForDatabase", DB, "rp"));
        assertTrue(td.<Boolean>call("updateRetentionPolicyForDatabase", DB, "rp", "3650d"));
        // An empty database name still reads the policy rp set on td_jobs.
        assertEquals(3650, (int) td.call("getRetentionPolicyDayForDatabase", "", "rp"));
        assertTrue(td.<Boolean>call("existsRetentionPolicyForDatabase", DB, "5256000m"));
        assertFalse(td.<Boolean>call("existsRetentionPolicyForDatabase", DB, "43200m"));
    }

    @Test
    void stables() {
        assertTrue(td.<Boolean>call("existsTable", DB, DOUBLE));
        assertFalse(td.<Boolean>call("existsTable", DB, "extra_st"));
        // extra_st is used only here, so adding its unit column does not touch the value
        // supertables.
        td.call("createTable", DB, "extra_st", "(time TIMESTAMP, v DOUBLE) TAGS (k NCHAR(8))");
        assertTrue(td.<Boolean>call("existsTable", DB, "extra_st"));
        assertFalse(td.<Boolean>call("existsColumn", DB, "extra_st", "unit"));
        td.call("alterTable", DB, "extra_st", "ADD COLUMN unit NCHAR(8)");
        assertTrue(td.<Boolean>call("existsColumn", DB, "extra_st", "unit"));
    }

    @Test
    void writesAndQueries() {
        List<Map<String, Object>> strings = td.call("query", "select current_value from " + DB + ".device_tag_value_string order by time");
        assertEquals(List.of("off", "on"), strings.stream().map(r -> r.get("current_value")).collect(Collectors.toList()));
        // The int reading at T0 + 2000 goes from 6 to 60, and the one at T0 + 1000 stays 5.
        td.call("updateByTag", List.of(Map.of("entity_id", "e1", "custom_property_id", "e1_p2")), List.of(T0 + 2000),
                List.of(Map.of("entity_id", "e1", "custom_property_id", "e1_p2")), List.of(map("current_value", 60, "qs", "good", "time", T0 + 2000)),
                DB, "", "device_tag_value_int");
        assertEquals(List.of(5.0, 60.0), column(td.call("query", "select current_value from " + DB + ".device_tag_value_int order by time"), "current_value"));

        Filter p1 = new Filter("custom_property_id", "in", List.of("e1_p1"));
        Filter window = Filter.AND(p1, new Filter("time", ">=", T0));
        // time >= T0 leaves out the 10.0 row. With a limit of 3 and offset 0 the rows come newest
        // first: 2 at T0 + 5000, 7 at T0 + 4000 and 3 at T0 + 3000, so the first row's time is the
        // 2 reading's.
        List<Map<String, Object>> rows = td.call("queryByFilter", window, "", "", DOUBLE, "custom_property_id,current_value", 3, 0);
        assertEquals(List.of(2.0, 7.0, 3.0), column(rows, "current_value"));
        assertEquals("2024-01-01T00:00:05.000Z", rows.get(0).get("time"));
        // With 2 s buckets the readings fall as {1}, {3,3} and {7,2}. Each bucket keeps its last
        // reading, newest bucket first, which gives 2, 3, 1.
        List<Map<String, Object>> perTwoSeconds = td.call("queryByFilterAndFrequency", window, "", "", DOUBLE, "custom_property_id,current_value", 10, 0, "2s");
        assertEquals(List.of(2.0, 3.0, 1.0), column(perTwoSeconds, "current_value"));
        assertEquals(5L, (long) td.call("queryCountByFilter", window, "current_value", "", "", DOUBLE));

        // This counts per custom_property_id: one group tagged e1_p1 whose single value is the
        // count of 5.
        List<Map<String, Object>> counts = td.call("queryCountGroupByFilter", window, "", "", DOUBLE, "current_value", "custom_property_id");
        assertEquals(Map.of("custom_property_id", "e1_p1"), counts.get(0).get("tags"));
        assertEquals(5.0, number(((List<Map<String, Object>>) counts.get(0).get("values")).get(0).get("value")));
        // The filter has no time bound, so T0 - 1 shuts out the 10.0 row. The 1 s buckets start at
        // an empty bucket at T0, which gives null, then hold one reading each.
        List<Map<String, Object>> grouped = td.call("queryGroupByFilter", p1, "", "", DOUBLE, T0 - 1, "custom_property_id", "1s");
        List<Map<String, Object>> seconds = (List<Map<String, Object>>) grouped.get(0).get("values");
        assertEquals(java.util.Arrays.asList(null, 1.0, 3.0, 3.0, 7.0, 2.0), column(seconds, "value"));
        // Only the first 23 characters are compared, with 'T' made a space, so either a timestamp
        // string or an ISO string up to milliseconds matches.
        assertEquals("2024-01-01 00:00:00.000", seconds.get(0).get("time").toString().substring(0, 23).replace('T', ' '));
        // The tags give back the short names e1 and p1. Over [T0, T0 + 6000] in 2 s buckets the
        // last readings are 1, 3 and 2, oldest first.
        List<Map<String, Object>> lastGroup = td.call("queryLastGroup", "", "", DOUBLE, List.of("e1"), List.of("p1"), T0, T0 + 6000, "2s", "custom_property_id");
        assertEquals(Map.of("entity_id", "e1", "custom_property_id", "p1"), lastGroup.get(0).get("tags"));
        assertEquals(List.of(1.0, 3.0, 2.0), column((List<Map<String, Object>>) lastGroup.get(0).get("values"), "value"));
    }

    @Test
    void perMeasurementAggregates() {
        // Range 6 is 7 - 1, and mean 3.2 is 16 / 5.
        Map<String, Double> expected = Map.of("queryMin", 1.0, "queryMax", 7.0, "queryMean", 3.2, "querySum", 16.0,
                "queryRange", 6.0, "queryFirst", 1.0, "queryLast", 2.0);
        for (Map.Entry<String, Double> job : expected.entrySet()) {
            List<Map<String, Object>> groups = td.call(job.getKey(), "", "", DOUBLE, List.of("e1"), List.of("p1"), T0, T1);
            Map<String, Object> value = ((List<Map<String, Object>>) groups.get(0).get("values")).get(0);
            assertEquals(job.getValue(), number(value.get("value")), 1e-9, job.getKey());
            // Every job is stamped with the same time, that of the T0 + 1000 reading, even
            // queryMax, whose 7 is at T0 + 4000.
            assertEquals("2024-01-01T00:00:01.000Z", value.get("time"), job.getKey());
        }
    }

    @Test
    void windowAggregatesStateAndAdjacentValues() {
        Map<String, Double> expected = new LinkedHashMap<>();
        expected.put("max", 7.0);
        expected.put("min", 1.0);
        expected.put("avg", 3.2);
        expected.put("sum", 16.0);
        expected.put("spread", 6.0);
        // stddev is the square root of the population variance 4.16 worked out at VALUES, about
        // 2.04.
        expected.put("stddev", Math.sqrt(4.16));
        expected.put("variance", 4.16);
        expected.put("first", 1.0);
        expected.put("last", 2.0);
        expected.put("count", 5.0);
        // discount is the count of distinct values, 1, 3, 7 and 2; middle is the median of
        // 1,2,3,3,7.
        expected.put("discount", 4.0);
        expected.put("middle", 3.0);
        for (Map.Entry<String, Double> job : expected.entrySet()) {
            Map<String, Object> row = valueOf(td.call(job.getKey(), List.of("e1"), List.of("p1"), T0, T1), "p1");
            assertEquals(job.getValue(), number(row.get("value")), 1e-9, job.getKey());
            assertEquals("e1", row.get("entity_id"), job.getKey());
        }
        // On the string property the last value is "on", written at T0 + 3000 after "off".
        assertEquals("on", valueOf(td.call("last", List.of("e1"), List.of("s1"), T0, T1), "s1").get("value"));
        // a reading of bad quality is left out of the median as it is out of the count
        td.call("insert", DB, DOUBLE, "", Map.of("entity_id", "e1", "custom_property_id", "e1_p3"),
                map("current_value", 0.0, "qs", "bad"), T0 + 1000, "MILLISECONDS");
        // The good readings of e1_p3 are 4 and 6, so the median is (4+6)/2 = 5. If the bad 0.0
        // were counted it would be 4.
        insert(DOUBLE, "e1_p3", 4.0, T0 + 2000);
        insert(DOUBLE, "e1_p3", 6.0, T0 + 3000);
        assertEquals(5.0, number(valueOf(td.call("middle", List.of("e1"), List.of("p3"), T0, T1), "p3").get("value")));

        List<Map<String, Object>> states = td.call("state", List.of("e1"), List.of("p1"), T0, T1);
        // The rows are sorted by their Date times, so the assertions do not rest on the order the
        // job returns.
        states.sort(Comparator.comparing(r -> ((java.util.Date) r.get("time")).getTime()));
        assertEquals(List.of(1.0, 3.0, 7.0, 2.0), column(states, "value"));
        // A state lasts until the next different value. 1 lasts 1000, the two 3s last 2000
        // together, 7 lasts 1000, and the last state, 2, runs from T0 + 5000 to T1, which is
        // 55000.
        assertEquals(List.of(1000.0, 2000.0, 1000.0, (double) (T1 - T0 - 5000)), column(states, "duration"));

        Map<String, List<Double>> adjacent = new LinkedHashMap<>();
        // Each reading is paired with the one before it, and the first 1 is paired with the 10.0
        // from before the window. So diff gives 1-10, 3-1, 3-3, 7-3, 2-7, sum gives 1+10 and so
        // on, and multi gives 1×10 and so on.
        adjacent.put("adjacentDiff", List.of(-9.0, 2.0, 0.0, 4.0, -5.0));
        adjacent.put("adjacentSum", List.of(11.0, 4.0, 6.0, 10.0, 9.0));
        adjacent.put("adjacentMulti", List.of(10.0, 3.0, 9.0, 21.0, 14.0));
        // The rate is (current - previous) / previous: -9/10, 2/1, 0/3, 4/3 = 7/3 - 1 and -5/7 =
        // 2/7 - 1.
        adjacent.put("adjacentDiffRate", List.of(-0.9, 2.0, 0.0, 7.0 / 3 - 1, 2.0 / 7 - 1));
        for (Map.Entry<String, List<Double>> job : adjacent.entrySet()) {
            List<Double> values = column(td.call(job.getKey(), List.of("e1"), List.of("p1"), T0, T1), "value");
            // Only the first five values are compared.
            for (int i = 0; i < 5; i++) {
                assertEquals(job.getValue().get(i), values.get(i), 1e-9, job.getKey() + values);
            }
        }
    }

    @Test
    void aggregatesByTime() {
        Map<String, List<Double>> expected = new LinkedHashMap<>();
        // With 2 s buckets over [T0, T0 + 6000] the readings group as {1}, {3,3} and {7,2}. So sum
        // is 1, 6, 9, spread is 0, 0, 7-2 = 5, and the median of {7,2} is 4.5.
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
            List<Map<String, Object>> rows = td.call(job.getKey(), List.of("e1"), List.of("p1"), 2, T0, T0 + 6000);
            // The rows are sorted by the string form of their time before comparing, so the
            // result's order does not matter.
            rows.sort(Comparator.comparing(r -> String.valueOf(r.get("time"))));
            assertEquals(job.getValue(), column(rows, "value"), job.getKey());
        }
    }

    @Test
    void conditionFilter() {
        // p1 > 2 already holds at the window start from the older 10.0, so the first span opens at
        // T0 - 1 and closes at the 1 at T0 + 1000. The second span runs from the 3 at T0 + 2000
        // until the 2 at T0 + 5000.
        List<Map<String, Object>> spans = td.call("searchTimeList", List.of("e1"), "p1 > 2", T0, T1);
        assertEquals(List.of(map("entity_id", "e1", "start_time", T0 - 1, "end_time", T0 + 1000),
                map("entity_id", "e1", "start_time", T0 + 2000, "end_time", T0 + 5000)), spans);
        // A reading at a span's end is left out, so only 3, 3 and 7 count. That gives sum 13,
        // spread 4, 2 distinct values, and variance ((4/3)²+(4/3)²+(8/3)²)/3 = 32/9 about the mean
        // 13/3.
        Map<String, Double> expected = new LinkedHashMap<>();
        expected.put("maxByTimeList", 7.0);
        expected.put("minByTimeList", 3.0);
        expected.put("sumByTimeList", 13.0);
        expected.put("avgByTimeList", 13.0 / 3);
        expected.put("firstByTimeList", 3.0);
        expected.put("lastByTimeList", 7.0);
        expected.put("spreadByTimeList", 4.0);
        expected.put("countByTimeList", 3.0);
        expected.put("discountByTimeList", 2.0);
        expected.put("varianceByTimeList", 32.0 / 9);
        expected.put("standardByTimeList", Math.sqrt(32.0 / 9));
        expected.put("middleByTimeList", 3.0);
        for (Map.Entry<String, Double> job : expected.entrySet()) {
            Map<String, Object> row = valueOf(td.call(job.getKey(), List.of("e1"), List.of("p1"), T0, T1, spans), "p1");
            assertEquals(job.getValue(), number(row.get("value")), 1e-9, job.getKey());
        }
        // the median of the periods alone: 3 and 7, where the whole window's is 3
        List<Map<String, Object>> laterSpan = List.of(map("entity_id", "e1", "start_time", T0 + 3000, "end_time", T0 + 5000));
        assertEquals(5.0, number(valueOf(td.call("middleByTimeList", List.of("e1"), List.of("p1"), T0, T1, laterSpan), "p1").get("value")));
        List<Map<String, Object>> states = td.call("stateByTimeList", List.of("e1"), List.of("p1"), T0, T1, spans);
        assertEquals(List.of(3.0, 7.0), column(states, "value"));
        // The first 3 is paired with the 10.0, not the 1 at T0 + 1000 that lies outside the spans:
        // 3 - 10 = -7, then 0 and 4; the sums are 13, 6 and 10.
        assertEquals(List.of(-7.0, 0.0, 4.0), column(td.call("adjacentDiffByTimeList", List.of("e1"), List.of("p1"), T0, T1, spans), "value"));
        assertEquals(List.of(13.0, 6.0, 10.0), column(td.call("adjacentSumByTimeList", List.of("e1"), List.of("p1"), T0, T1, spans), "value"));
        Filter p1 = new Filter("custom_property_id", "in", List.of("e1_p1"));
        // Inside the spans the rows come newest first: 7, 3, 3.
        assertEquals(List.of(7.0, 3.0, 3.0), column(td.call("queryByFilterTimeList", p1, "", "", DOUBLE, "custom_property_id,current_value", 10, 0, spans), "current_value"));
        assertEquals(3L, (long) td.call("queryCountByFilterTimeList", p1, "current_value", "", "", DOUBLE, spans));
        // 148 empty spans before the two above: all 150 conditions are still queried
        List<Map<String, Object>> manySpans = new ArrayList<>();
        // These spans are each 1 ms long and 10 s apart. The earliest starts at T0 - 1480000,
        // after the 10.0 at T0 - 1800000, so none holds a reading and the count stays 3.
        for (int i = 148; i > 0; i--) {
            manySpans.add(map("entity_id", "e1", "start_time", T0 - 10_000L * i, "end_time", T0 - 10_000L * i + 1));
        }
        manySpans.addAll(spans);
        assertEquals(3L, (long) td.call("queryCountByFilterTimeList", p1, "current_value", "", "", DOUBLE, manySpans));
    }

    @Test
    void batchInsert2OverWebSocketAndThroughTheProxy() {
        List<Map<String, Object>> rows = List.of(
                map("tags", map("entity_id", "e2", "custom_property_id", "e2_w1"), "fields", map("time", T0 + 1000, "current_value", 1.5, "qs", "good")),
                map("tags", map("entity_id", "e2", "custom_property_id", "e2_w1"), "fields", map("time", T0 + 2000, "current_value", 4.5, "qs", "good")));
        assertEquals("success", td.call("batchInsert2", DOUBLE, rows));
        // The count and max cover only the two e2_w1 rows: 2 readings, largest 4.5.
        assertEquals(2.0, number(valueOf(td.call("count", List.of("e2"), List.of("w1"), T0, T1), "w1").get("value")));
        assertEquals(4.5, number(valueOf(td.call("max", List.of("e2"), List.of("w1"), T0, T1), "w1").get("value")));

        // The td_proxy_enable flag is switched through the system configuration record set, and
        // init is called after each change. The finally block turns the flag off and calls init
        // again even if the insert fails.
        RecordSet enable = td.getMeta().get("iiot_system_configuration", "td_proxy_enable");
        enable.update(map("value", "true"));
        try {
            td.call("init", map("connect_type", "jdbc", "url", URL + "/" + DB, "username", "root", "password", "taosdata"));
            assertEquals("success", td.call("batchInsert2", DOUBLE, List.of(
                    map("tags", map("entity_id", "e2", "custom_property_id", "e2_w1"), "fields", map("time", T0 + 3000, "current_value", 9.5, "qs", "good")))));
        } finally {
            enable.update(map("value", "false"));
            td.call("init", map("connect_type", "jdbc", "url", URL + "/" + DB, "username", "root", "password", "taosdata"));
        }
        // The row written while the flag was on is read back, which makes 3 readings with a new
        // max of 9.5.
        assertEquals(3.0, number(valueOf(td.call("count", List.of("e2"), List.of("w1"), T0, T1), "w1").get("value")));
        assertEquals(9.5, number(valueOf(td.call("max", List.of("e2"), List.of("w1"), T0, T1), "w1").get("value")));
    }

    @Test
    void historyPageAndFirstTime() {
        // The last two arguments give two rows that start after the first reading: the 3s at T0 +
        // 2000 and T0 + 3000, in time order, with the short property name p1.
        List<Map<String, Object>> page = td.call("searchDataPage", DOUBLE, List.of("e1"), List.of("p1"), T0, T1, 2, 1);
        assertEquals(List.of(3.0, 3.0), column(page, "current_value"));
        assertEquals(List.of(T0 + 2000, T0 + 3000), page.stream().map(r -> r.get("time")).collect(Collectors.toList()));
        assertEquals("p1", page.get(0).get("custom_property_id"));
        // The 10.0 row at T0 - 1800000 is the earliest reading any test writes.
        assertEquals(T0 - 1_800_000L, (long) td.call("getFirstTime"));
    }
}
