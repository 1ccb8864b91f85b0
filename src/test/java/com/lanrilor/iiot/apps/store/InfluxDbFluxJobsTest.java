/*
 * Checks the Flux-backed jobs of the iiot_influxdb record set against a fixed series.
 * writeKnownData empties influx_flux, writes six e1_p1 doubles and two e1_s1 strings, and computes
 * the condition spans once into the shared field spans. Each test then calls jobs by name through
 * influx.call. The ...ByTimeList jobs take those spans as their time ranges, so every expected
 * number below comes only from the points that fall inside them. The tests only read the shared
 * data, so their order does not matter.
 */
package com.lanrilor.iiot.apps.store;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import support.TestHost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static support.Rows.column;
import static support.Rows.map;
import static support.Rows.number;
import static support.Rows.valueOf;

/** Flux jobs of iiot_influxdb, through the InfluxDB 2 query API stand-in that the host starts in front of InfluxDB 1.6.7. */
class InfluxDbFluxJobsTest {
    /**
     * The port comes from the system property influxdb.gateway.port and defaults to 58087. The
     * path names the same database that the setup recreates.
     */
    static final String URL = "http://127.0.0.1:" + Integer.getInteger("influxdb.gateway.port", 58087) + "/influx_flux";
    /**
     * T0 and T1 bound a one-minute read window. Every point except the 10 lies inside it, so a job
     * bounded by [T0, T1) sees only 1, 3, 3, 7, 2.
     */
    static final long T0 = 1704067200000L;
    static final long T1 = T0 + 60_000L;
    static final String DOUBLE = "device_tag_value_double";
    private static final double[] VALUES = {1, 3, 3, 7, 2};

    static RecordSet influx;
    /**
     * Filled once in setup and reused by every ...ByTimeList call; the expected contents are [T0 -
     * 1, T0 + 1000) and [T0 + 2000, T0 + 5000).
     */
    static List<Map<String, Object>> spans;

    /** e1_p1 = 1, 3, 3, 7, 2 one second apart from T0 and a 10 half an hour before; e1_s1 off, then on. */
    @BeforeAll
    static void writeKnownData() {
        influx = TestHost.meta().get("iiot_influxdb");
        // no credentials: a blank user name and no password
        influx.call("init", map("connect_type", "http", "url", URL, "username", ""));
        // Deleting and then creating gives each run an empty database, so no counts or aggregates
        // include points left by an earlier run.
        influx.call("deleteDB", "influx_flux");
        influx.call("createDB", "influx_flux");
        List<Map<String, String>> tags = new ArrayList<>();
        List<Map<String, Object>> fields = new ArrayList<>();
        tags.add(Map.of("entity_id", "e1", "custom_property_id", "e1_p1"));
        // This 10, half an hour before T0, makes p1 > 2 already true at T0. It is also the value
        // the adjacent jobs pair with the first in-span point.
        fields.add(map("current_value", 10.0, "qs", "good", "time", T0 - 1_800_000L));
        for (int i = 0; i < VALUES.length; i++) {
            tags.add(Map.of("entity_id", "e1", "custom_property_id", "e1_p1"));
            // With i = 0..4, the VALUES land at T0 + 1000 through T0 + 5000.
            fields.add(map("current_value", VALUES[i], "qs", "good", "time", T0 + 1000L * (i + 1)));
        }
        // tags and fields are parallel lists: entry i of one and entry i of the other describe the
        // same point.
        assertEquals("success", influx.call("batchInsert", "", DOUBLE, "", tags, fields));
        assertEquals("success", influx.call("batchInsert", "", "device_tag_value_string", "",
                List.of(Map.of("entity_id", "e1", "custom_property_id", "e1_s1"), Map.of("entity_id", "e1", "custom_property_id", "e1_s1")),
                List.of(map("current_value", "off", "qs", "good", "time", T0 + 1000), map("current_value", "on", "qs", "good", "time", T0 + 3000))));
        // Worked case: 10 > 2 holds on entry, so the first span starts at T0 - 1 and ends at T0 +
        // 1000, where the 1 arrives. The 3 at T0 + 2000 opens the second span, and the 2 at T0 +
        // 5000 closes it.
        spans = influx.call("searchTimeList", List.of("e1"), "p1 > 2", T0, T1);
    }

    @Test
    void statesAndConditionWindows() {
        List<Map<String, Object>> states = influx.call("state", List.of("e1"), List.of("p1", "s1"), T0, T1);
        List<Map<String, Object>> p1 = new ArrayList<>();
        states.stream().filter(r -> "p1".equals(r.get("custom_property_id"))).forEach(p1::add);
        // The two consecutive 3s merge into one state. That state lasts from T0 + 2000 to the 7 at
        // T0 + 4000, which gives its 2000 ms.
        assertEquals(List.of(1.0, 3.0, 7.0, 2.0), column(p1, "value"));
        // The final 2 holds until T1, so its duration is 60000 - 5000 = 55000 ms.
        assertEquals(List.of(1000.0, 2000.0, 1000.0, (double) (T1 - T0 - 5000)), column(p1, "duration"));
        assertEquals(List.of("off", "on"), states.stream().filter(r -> "s1".equals(r.get("custom_property_id")))
                .map(r -> r.get("value")).collect(java.util.stream.Collectors.toList()));

        assertEquals(List.of(map("entity_id", "e1", "start_time", T0 - 1, "end_time", T0 + 1000),
                map("entity_id", "e1", "start_time", T0 + 2000, "end_time", T0 + 5000)), spans);
        // The first span holds no point, because the 1 at its end is excluded, so only 3, 3, 7
        // from the second span count. The 7 becomes the last state, and its duration runs to T1
        // (60000 - 4000 = 56000), not to the span's end.
        List<Map<String, Object>> inSpans = influx.call("stateByTimeList", List.of("e1"), List.of("p1"), T0, T1, spans);
        assertEquals(List.of(3.0, 7.0), column(inSpans, "value"));
        assertEquals(List.of(2000.0, (double) (T1 - T0 - 4000)), column(inSpans, "duration"));
    }

    @Test
    void aggregatesByTimeList() {
        Map<String, Double> expected = new LinkedHashMap<>();
        expected.put("maxByTimeList", 7.0);
        expected.put("minByTimeList", 3.0);
        // The in-span values are 3, 3, 7: sum 13, spread 7 - 3 = 4, median 3, two distinct values.
        expected.put("sumByTimeList", 13.0);
        expected.put("avgByTimeList", 13.0 / 3);
        expected.put("firstByTimeList", 3.0);
        expected.put("lastByTimeList", 7.0);
        expected.put("spreadByTimeList", 4.0);
        expected.put("middleByTimeList", 3.0);
        expected.put("countByTimeList", 3.0);
        expected.put("discountByTimeList", 2.0);
        // The variance divides by n - 1. The squared deviations from 13/3 are 16/9 + 16/9 + 64/9 =
        // 96/9, and 96/9 divided by 2 gives 16/3.
        expected.put("varianceByTimeList", 16.0 / 3);
        expected.put("standardByTimeList", Math.sqrt(16.0 / 3));
        for (Map.Entry<String, Double> job : expected.entrySet()) {
            // valueOf picks p1's row. Every aggregate reports it for entity e1, stamped at T0.
            Map<String, Object> row = valueOf(influx.call(job.getKey(), List.of("e1"), List.of("p1"), T0, T1, spans), "p1");
            assertEquals(job.getValue(), number(row.get("value")), 1e-9, job.getKey());
            assertEquals(map("entity_id", "e1", "time", T0), map("entity_id", row.get("entity_id"), "time", row.get("time")), job.getKey());
        }
        // The off at T0 + 1000 lies outside the spans, which leaves the on at T0 + 3000.
        assertEquals("on", valueOf(influx.call("lastByTimeList", List.of("e1"), List.of("s1"), T0, T1, spans), "s1").get("value"));

        Map<String, List<Double>> adjacent = new LinkedHashMap<>();
        // The first in-span 3 pairs with the 10 written before T0, not with the 1 outside the
        // spans. That gives 3 - 10 = -7, 3 + 10 = 13, 3 * 10 = 30 and rate -7 / 10 = -0.7. After
        // that each value pairs with its predecessor: 3 - 3 = 0, and 7 - 3 = 4 with rate 4/3.
        adjacent.put("adjacentDiffByTimeList", List.of(-7.0, 0.0, 4.0));
        adjacent.put("adjacentSumByTimeList", List.of(13.0, 6.0, 10.0));
        adjacent.put("adjacentMultiByTimeList", List.of(30.0, 9.0, 21.0));
        adjacent.put("adjacentDiffRateByTimeList", List.of(-0.7, 0.0, 4.0 / 3));
        for (Map.Entry<String, List<Double>> job : adjacent.entrySet()) {
            List<Double> values = column(influx.call(job.getKey(), List.of("e1"), List.of("p1"), T0, T1, spans), "value");
            assertEquals(3, values.size(), job.getKey());
            for (int i = 0; i < 3; i++) {
                assertEquals(job.getValue().get(i), values.get(i), 1e-9, job.getKey() + values);
            }
        }
    }

    @Test
    void queriesByTimeList() {
        Filter p1 = Filter.AND(new Filter("custom_property_id", "in", List.of("e1_p1")),
                new Filter("time", ">=", T0), new Filter("time", "<", T1));
        // With limit 10 and offset 0, only the in-span points at T0 + 2000 to T0 + 4000 come back,
        // in ascending time, with time as epoch milliseconds in a double.
        List<Map<String, Object>> rows = influx.call("queryByFilterTimeList", p1, "", "", DOUBLE, "current_value", 10, 0, spans);
        assertEquals(List.of(3.0, 3.0, 7.0), column(rows, "current_value"));
        assertEquals(List.of((double) T0 + 2000, (double) T0 + 3000, (double) T0 + 4000), column(rows, "time"));
        assertEquals("e1_p1", rows.get(0).get("custom_property_id"));
        // Limit 2 with offset 1 skips the first 3.
        assertEquals(List.of(3.0, 7.0), column(influx.call("queryByFilterTimeList", p1, "", "", DOUBLE, "current_value", 2, 1, spans), "current_value"));

        // the last value of each two seconds, stamped with the window's end
        List<Map<String, Object>> perTwoSeconds = influx.call("queryByFilterTimeListAndFrequency", p1, "", "", DOUBLE, "current_value", 10, 0,
                List.of(map("entity_id", "e1", "start_time", T0, "end_time", T1)), "2s");
        // The window [T0, T0 + 2000) holds only the 1, the next holds 3, 3, and the last holds 7
        // then 2, so their last values are 1, 3, 2.
        assertEquals(List.of(1.0, 3.0, 2.0), column(perTwoSeconds, "current_value"));
        assertEquals(List.of((double) T0 + 2000, (double) T0 + 4000, (double) T0 + 6000), column(perTwoSeconds, "time"));

        // The count covers only the three in-span points.
        assertEquals(3L, (long) influx.call("queryCountByFilterTimeList", p1, "current_value", "", "", DOUBLE, spans));
    }
}
