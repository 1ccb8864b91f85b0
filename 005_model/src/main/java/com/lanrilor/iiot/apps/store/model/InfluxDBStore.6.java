package com.lanrilor.iiot.apps.store.model;

import com.influxdb.client.InfluxDBClient;
import com.influxdb.client.InfluxDBClientFactory;
import com.influxdb.query.FluxRecord;
import com.influxdb.query.FluxTable;
import com.lanrilor.iiot.apps.store.common.DateUtil;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data model for InfluxDB reads under the time_series_store parent. The connection settings below
 * are static, so every instance queries the same server and database.
 */
@SDK.Model(
        name = "iiot_influxdb",
        type = SDK.Model.ModelType.Data,
        parent = "time_series_store",
        displayName = "InfluxDB数据库存储操作")
public class InfluxDBStore extends Model {

    private static final Logger logger = LoggerFactory.getLogger(InfluxDBStore.class);

    /**
     * Read on every query and never written in this class; each query method opens its own client
     * from them and closes it in its finally block.
     */
    static String dbUrl = null;
    static String dbUsername = null;
    static String dbPassword = null;
    static String dbName = null;


    /**
     * Runs one Flux aggregate per custom_property_id over the window. An empty timeList returns an
     * empty list without querying, and any failure is logged and also yields an empty list.
     */
    private List<Map<String, Object>> aggByTimeList(RecordSet rs, String function, List<String> entityIds, List<String> customPropertyIds
            , Long startTime, Long endTime, List<Map<String, Object>> timeList) {
        if (timeList == null || timeList.size() == 0) {
            return new ArrayList<>();
        }
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");

        // Only these functions also read string and boolean series. Numeric aggregates such as
        // mean only see the int and double measurements.
        if ("first".equals(function) || "last".equals(function) || "count".equals(function) || "discount".equals(function)) {
            measurements.add("device_tag_value_string");
            measurements.add("device_tag_value_boolean");
        }

        List<String> entityIdCustomPropertyIdCondition = getFluxConditionByTimeList(entityIds, customPropertyIds, timeList);
        InfluxDBClient client = null;
        String query = null;
        try {
            // A null dbPassword makes toCharArray throw inside the try, so the caller gets the
            // empty result rather than an exception.
            client = InfluxDBClientFactory.createV1(dbUrl, dbUsername, dbPassword.toCharArray(), dbName, "autogen");
            List<String> measurementFilterList = new ArrayList<>();
            for (String measurement : measurements) {
                String measurementFilter = String.format("r._measurement ==\"%s\"", measurement);
                measurementFilterList.add(measurementFilter);
            }
            String filterMeasurement = String.join(" or ", measurementFilterList);

            String filterCustomPropertyId = String.join(" or ", entityIdCustomPropertyIdCondition);

            // The name is checked before the discount override, so "discount" must also pass the
            // identifier rule. The check matters because the name is spliced into query text.
            String methodFunction = String.format("|> %s()", requireFunctionName(function));
            if ("discount".equals(function)) {
                methodFunction = "|> distinct() |> count()";
            }
            // Flux range takes Unix seconds, so milliseconds are divided and truncated, e.g.
            // 1700000000999 becomes 1700000000. The stop is exclusive. Grouping by
            // custom_property_id merges all matching measurements into one table per property.
            query = String.format("from(bucket: \"%s/%s\") |> range(start: %s, stop: %s) |> filter(fn:(r) => (%s) and (%s) and r._field==\"current_value\") "
                    + "|> group(columns: [\"custom_property_id\"]) %s  ",
                    dbName, "autogen", startTime / 1000, endTime / 1000, filterMeasurement, filterCustomPropertyId, methodFunction);

            List<FluxTable> tables = client.getQueryApi().query(query);
            // Parsing the Flux tables is delegated to the iiot_influxdb_flux model, which also
            // receives startTime.
            return (List<Map<String, Object>>) rs.getMeta().get("iiot_influxdb_flux", new String[0])
                    .call("parseFluxAgg", new Object[]{tables, startTime});
        } catch (Exception e) {
            logger.error("influxdb服务，查询异常, entityIds:{}, customPropertyIds:{}, sql：{}", entityIds, customPropertyIds, query, e);
        } finally {
            if (client != null) {
                try {
                    client.close();
                } catch (Exception e) {
                    logger.error("influxdb服务，state函数的client关闭异常", e);
                }
            }
        }
        return result;

    }

    /**
     * InfluxQL bucketed aggregate, one query per measurement. interval is in seconds (60 gives
     * group by time(60s)), while the bounds stay in milliseconds via the ms suffix. Only rows with
     * qs 'good' or '1' count. Any failure returns an empty list.
     */
    private List<Map<String, Object>> aggregationByTime(RecordSet rs, String method, Integer interval, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        try {
            List<Map<String, Object>> result = new ArrayList<>();
            Set<String> measurements = new HashSet<>();
            measurements.add("device_tag_value_int");
            measurements.add("device_tag_value_double");

            List<String> otherMethod = Arrays.asList("count", "discount", "first", "last");
            if (otherMethod.contains(method)) {
                measurements.add("device_tag_value_string");
                measurements.add("device_tag_value_boolean");
            }
            // Builds an anchored alternation such as ^e1_p1$|^e1_p2$ so one id cannot match as a
            // prefix of another. Parts are regex-escaped because the pattern sits between slashes.
            StringBuilder sbPid = new StringBuilder();
            for (String entityId : entityIds) {
                for (String customPropertyId : customPropertyIds) {
                    sbPid.append("^").append(escapeInfluxRegex(entityId)).append("_").append(escapeInfluxRegex(customPropertyId)).append("$").append("|");
                }
            }
            // Drops the trailing '|'. Empty entityIds or customPropertyIds leave the builder
            // empty, and setLength(-1) throws.
            sbPid.setLength(sbPid.length() - 1);
            String methodField = String.format("%s(current_value)", requireFunctionName(method));

            if ("discount".equals(method)) {
                methodField = "count(distinct(current_value))";
            }
            for (String measurement : measurements) {
                String finalMeasurement = getFinalMeasurement(dbName, "", measurement);
                // The Asia/Shanghai zone sets where the time buckets begin.
                String sql = String.format("select %s as value from %s where custom_property_id =~/%s/ and (qs='good' or qs='1') and time >= %sms and time < %sms group by time(%ss),custom_property_id TZ('Asia/Shanghai')"
                        , methodField, finalMeasurement, sbPid, startTime, endTime, interval);

                List<Map<String, Object>> temps = queryGroupBy(sql);

                if (CollectionUtils.isEmpty(temps)) {
                    continue;
                }
                for (Map<String, Object> groupMap : temps) {
                    List<Map<String, Object>> valueMap = (List<Map<String, Object>>) groupMap.get("values");
                    if (valueMap == null || valueMap.size() == 0) {
                        continue;
                    }
                    // Each group carries its tags and a values list. Tags are copied into every
                    // row so each output row keeps its custom_property_id.
                    Map tagMap = (Map) groupMap.get("tags");
                    for (Map<String, Object> valueItem : valueMap) {
                        Map<String, Object> tempMap = new HashMap<>();
                        tempMap.putAll(tagMap);
                        tempMap.put("time", DateUtil.formatHistoryTz((String) valueItem.get("time")));
                        tempMap.put("value", valueItem.get("value"));
                        result.add(tempMap);
                    }
                }
            }
            return result;
        } catch (Exception e) {
            logger.error("influxdbStore查询 id：:{}, 实体id:{},属性id:{}, 开始时间:{}, 结束时间:{}", rs.getIds(), entityIds,
                    customPropertyIds, startTime, endTime);
            return new ArrayList<>();
        }
    }

    /**
     * Count over one measurement only, matching the same anchored id pattern as aggregationByTime.
     * Empty id lists make setLength(-1) throw here, and nothing catches it.
     */
    private List<Map<String, Object>> countByMeasurement(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime, String measurement) {

        StringBuilder sbPid = new StringBuilder();
        for (String entityId : entityIds) {
            for (String customPropertyId : customPropertyIds) {
                sbPid.append("^").append(escapeInfluxRegex(entityId)).append("_").append(escapeInfluxRegex(customPropertyId)).append("$").append("|");
            }
        }
        sbPid.setLength(sbPid.length() - 1);
        String customPropertyIdCondition = String.format("custom_property_id=~/%s/", sbPid);
        return aggCountByCondition(rs, startTime, endTime, customPropertyIdCondition, measurement);
    }


    /**
     * A null measurement means all four value measurements are counted.
     */
    private List<Map<String, Object>> aggCountByCondition(RecordSet rs, Long startTime, Long endTime, String customPropertyIdCondition) {
        return aggCountByCondition(rs, startTime, endTime, customPropertyIdCondition, null);
    }

    private List<Map<String, Object>> aggCountByCondition(RecordSet rs, Long startTime, Long endTime, String customPropertyIdCondition, String measurement) {

        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        if (StringUtils.isNotBlank(measurement)) {
            measurements.add(measurement);
        } else {
            measurements.add("device_tag_value_string");
            measurements.add("device_tag_value_boolean");
            measurements.add("device_tag_value_int");
            measurements.add("device_tag_value_double");
        }

        for (String measurementItem : measurements) {

            String finalMeasurement = getFinalMeasurement(dbName, "", measurementItem);
            // count(ts) has no time grouping, so each property gets one count for the whole
            // window.
            String sql = String.format("select count(ts) as value from %s where %s  and (qs='good' or qs='1') and time >= %sms and time < %sms group by custom_property_id",
                    finalMeasurement, customPropertyIdCondition, startTime, endTime);


            List<Map<String, Object>> temps = queryGroupBy(sql);

            if (CollectionUtils.isEmpty(temps)) {
                continue;
            }

            installAggregationResult(temps, result, startTime);
        }
        return result;
    }

    /**
     * Counts distinct current_value per property using a subquery. Measurement names are used as
     * given and run through rs.call("query").
     */
    private List<Map<String, Object>> aggDisCountByCondition(RecordSet rs, Long startTime, Long endTime, String customPropertyIdCondition) {
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_string");
        measurements.add("device_tag_value_boolean");
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");

        for (String measurement : measurements) {
            String sql = String.format("select custom_property_id,count(current_value) as procount from (select distinct current_value,custom_property_id  from %s " +
                            "where %s and (qs='good' or qs='1') and time >= %sms  and time < %sms) group by custom_property_id"
                    , measurement, customPropertyIdCondition, startTime, endTime);
            List<Map<String, Object>> temps = (List<Map<String, Object>>) rs.call("query", new Object[]{sql});
            if (CollectionUtils.isEmpty(temps)) {
                continue;
            }
            for (Map<String, Object> temp : temps) {
                String tempStr = (String) temp.get("custom_property_id");
                // Splits at the first underscore only, so "e1_temp_max" gives entity "e1" and
                // property "temp_max". An entity id containing '_' is therefore split wrongly, and
                // a value with no '_' makes parts[1] throw.
                String[] parts = tempStr.split("_", 2);
                String entityId = parts[0];
                String customPropertyId = parts[1];
                Object procount = temp.get("procount");
                Map<String, Object> map = new HashMap<>();
                map.put("entity_id", entityId);
                map.put("custom_property_id", customPropertyId);
                map.put("value", procount);
                // Each row is stamped with startTime, since the count covers the whole window.
                map.put("time", startTime);
                result.add(map);
            }
        }
        return result;

    }

    /**
     * Finds when each known state value begins and how long it lasts. The candidate values come
     * from distinct(); pairs with no distinct values are skipped. On failure, parts already
     * queried are still returned.
     */
    private List<Map<String, Object>> aggStateByCondition(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> timeList) {
        List<Map<String, Object>> result = new ArrayList<>();
        List<Map<String, Object>> distinctResult = distinct(rs, entityIds, customPropertyIds, startTime, endTime);
        if (distinctResult == null || distinctResult.size() == 0) {
            return new ArrayList<>();
        }
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_string");
        measurements.add("device_tag_value_boolean");
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        List<String> measurementList = new ArrayList<>();
        for (String measurement : measurements) {
            measurementList.add(String.format("r._measurement ==\"%s\"", measurement));
        }

        String measurementFilter = String.join(" or ", measurementList);

        InfluxDBClient client = null;
        String sql = null;
        try {
            client = InfluxDBClientFactory.createV1(dbUrl, dbUsername, dbPassword.toCharArray(), dbName, "autogen");

            List<String> customPropertyIdList = new ArrayList<>();
            StringBuilder stateCountBuilder = new StringBuilder();
            List<String> countColList = new ArrayList<>();
            // Keyed the same way as custom_property_id in the store, entityId + "_" + propertyId.
            Map<String, List<Map<String, Object>>> entityIdPropertyIdStatusMap = distinctResult.stream().collect(Collectors.groupingBy(
                    map -> {
                        return map.get("entity_id") + "_" + map.get("custom_property_id");
                    }

            ));
            // At most 30 stateCount columns go into one Flux query. For example, 36 state values
            // run as two queries of 30 and 6.
            int partCount = 30;
            List<Map<String, Object>> colPartList = new ArrayList<>();

            for (String entityId : entityIds) {
                for (String customPropertyId : customPropertyIds) {
                    String entityIdCustomPropertyId = entityId + "_" + customPropertyId;
                    if (!entityIdPropertyIdStatusMap.containsKey(entityIdCustomPropertyId)) {
                        continue;
                    }
                    // Added before the value loop, so a property whose values straddle a part
                    // boundary is filtered in both parts.
                    String customPropertyIdCondition = String.format("r.custom_property_id ==\"%s\"", escapeFluxString(entityIdCustomPropertyId));
                    customPropertyIdList.add(customPropertyIdCondition);
                    List<Map<String, Object>> statusList = entityIdPropertyIdStatusMap.get(entityIdCustomPropertyId);
                    for (Map<String, Object> statusMap : statusList) {
                        Object value = statusMap.get("value");
                        String rValue = null;
                        if (value instanceof String) {
                            rValue = String.format("\"%s\"", escapeFluxString((String) value));
                        } else {
                            rValue = value.toString();
                        }
                        // Dots are replaced so a value like 1.5 gives column col_e1_p_1_5. String
                        // values keep their quotes, escaped.
                        String countCol = escapeFluxString(("col_" + entityIdCustomPropertyId + "_" + rValue).replace(".", "_"));
                        stateCountBuilder.append("|> stateCount(fn:(r) => r._field==\"current_value\" and r.custom_property_id == \"" + escapeFluxString(entityIdCustomPropertyId) + "\" and r._value==" + rValue + ",column: \"" + countCol + "\") ");
                        // stateCount counts consecutive matching rows. A value of 1 marks the
                        // first row of a run, which is where a state begins.
                        countColList.add(String.format("r[\"%s\"]==1", countCol));

                        // The threshold is checked after each add, so every part except the last
                        // holds exactly partCount columns.
                        if (countColList.size() >= partCount) {//按照tag数来,超过最大分组数,
                            Map<String, Object> partData = new HashMap<>();
                            List<String> customPropertyIdPart = new ArrayList<>();
                            customPropertyIdPart.addAll(customPropertyIdList);
                            partData.put("customPropertyId", customPropertyIdPart);
                            partData.put("stateCountBuilder", stateCountBuilder.toString());
                            List<String> countColListPart = new ArrayList<>();
                            countColListPart.addAll(countColList);
                            partData.put("countColList", countColListPart);
                            customPropertyIdList.clear();
                            // Re-adds the current property so its remaining values still pass the
                            // next part's filter.
                            customPropertyIdList.add(customPropertyIdCondition);
                            countColList.clear();
                            stateCountBuilder = new StringBuilder();
                            colPartList.add(partData);
                        }
                    }

                }
            }

            // Flushes the remainder that did not reach partCount.
            if (countColList.size() > 0) {
                Map<String, Object> partData = new HashMap<>();
                List<String> customPropertyIdPart = new ArrayList<>();
                customPropertyIdPart.addAll(customPropertyIdList);
                partData.put("customPropertyId", customPropertyIdPart);
                partData.put("stateCountBuilder", stateCountBuilder.toString());
                List<String> countColListPart = new ArrayList<>();
                countColListPart.addAll(countColList);
                partData.put("countColList", countColListPart);
                customPropertyIdList.clear();
                countColList.clear();
                colPartList.add(partData);
            }


            for (Map<String, Object> partData : colPartList) {
                List<String> customPropertyIdPart = (List<String>) partData.get("customPropertyId");
                String stateCountBuilderPart = (String) partData.get("stateCountBuilder");
                List<String> countColListPart = (List<String>) partData.get("countColList");
                String countColFilter = String.join(" or ", countColListPart);
                String filterCustomPropertyId = String.join(" or ", customPropertyIdPart);

                String filterTimeList = "";
                if (timeList != null && timeList.size() > 0) {
                    List<String> entityIdCustomPropertyIdCondition = getFluxConditionByTimeList(entityIds, customPropertyIds, timeList);
                    String filterCustomPropertyIdTime = String.join(" or ", entityIdCustomPropertyIdCondition);
                    filterTimeList = String.format("and (%s) ", filterCustomPropertyIdTime);
                }

                sql = String.format("from(bucket: \"%s/%s\") |> range(start: %s, stop: %s) |> filter(fn:(r) => (%s) and (%s) %s and r._field==\"current_value\") %s |> filter(fn:(r)=>(%s)) ",
                        dbName, "autogen", startTime / 1000, endTime / 1000, measurementFilter, filterCustomPropertyId, filterTimeList, stateCountBuilderPart, countColFilter);

                List<FluxTable> tables = client.getQueryApi().query(sql);
                // endTime bounds the duration of the last state in each series.
                List<Map<String, Object>> partResult = getStateResultByFlux(tables, endTime);
                if (partResult.size() > 0) {
                    result.addAll(partResult);
                }
            }
        } catch (Exception e) {
            logger.error("influxdb服务，state查询异常, entityIds:{}, customPropertyIds:{}, startTime:{}, endTime:{}, sql:{}", entityIds, customPropertyIds, startTime, endTime, sql, e);
        } finally {
            if (client != null) {
                try {
                    client.close();
                } catch (Exception e) {
                    logger.error("influxdb服务，state函数的client关闭异常", e);
                }
            }
        }
        return result;

    }

    /**
     * Backslashes are doubled first so the ones added for quotes are not doubled again, e.g. a"b
     * becomes a\"b.
     */
    private static String escapeFluxString(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Escapes every regex metacharacter and '/', which delimits InfluxQL regex literals.
     */
    private static String escapeInfluxRegex(String value) {
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            if ("\\^$.|?*+()[]{}/".indexOf(c) >= 0) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Allows only a bare identifier, e.g. "mean" passes and "mean() |> drop" throws, because the
     * name is pasted into query text.
     */
    private static String requireFunctionName(String name) {
        if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            throw new IllegalArgumentException("invalid function name: " + name);
        }
        return name;
    }

    /**
     * Turns state-start records into rows with entity_id, custom_property_id, time in epoch ms,
     * value and duration in ms. The per-record maps themselves are returned.
     */
    private List<Map<String, Object>> getStateResultByFlux(List<FluxTable> tables, Long endTime) {
        List<Map<String, Object>> result = new ArrayList<>();
        if (tables == null || tables.size() == 0) {
            return result;
        }
        Map<String, List<Map<String, Object>>> customPropertyMap = new HashMap<>();

        for (FluxTable table : tables) {
            List<FluxRecord> records = table.getRecords();
            for (FluxRecord record : records) {
                Map<String, Object> valuesByRecord = record.getValues();
                String customPropertyId = valuesByRecord.get("custom_property_id").toString();
                Object value = valuesByRecord.get("_value");
                Instant timeInstant = (Instant) valuesByRecord.get("_time");
                Long time = timeInstant.toEpochMilli();
                Map<String, Object> customPropertyValueItem = new HashMap<>();
                customPropertyValueItem.put("time", time);
                customPropertyValueItem.put("value", value);
                List<Map<String, Object>> stateList = null;
                if (customPropertyMap.containsKey(customPropertyId)) {
                    stateList = customPropertyMap.get(customPropertyId);
                } else {
                    stateList = new ArrayList<>();
                }
                stateList.add(customPropertyValueItem);
                customPropertyMap.put(customPropertyId, stateList);
            }
        }
        Comparator<Map<String, Object>> timestampComparator = (m1, m2) -> {
            Long time1 = (Long) m1.get("time");
            Long time2 = (Long) m2.get("time");
            return time1.compareTo(time2);
        };

        for (String entityIdCustomPropertyId : customPropertyMap.keySet()) {
            List<Map<String, Object>> stateList = customPropertyMap.get(entityIdCustomPropertyId);
            String[] parts = entityIdCustomPropertyId.split("_", 2);
            // Keys without an underscore cannot yield entity and property ids and are dropped.
            if (parts.length != 2) {
                continue;
            }
            String entityId = parts[0];
            String customPropertyId = parts[1];
            // Flux output is grouped by table, not time-ordered per property, so sorting is needed
            // before the durations are taken. For example, starts at 1000 and 4000 with endTime
            // 10000 give 3000 and 6000.
            Collections.sort(stateList, timestampComparator);

            // each state lasts until the next one, the last one until endTime
            for (int i = 0; i < stateList.size(); i++) {
                Map<String, Object> currentMap = stateList.get(i);
                long duration = 0;
                Long currentTime = (Long) currentMap.get("time");
                if (i < stateList.size() - 1) {
                    Map<String, Object> nextMap = stateList.get(i + 1);
                    Long nextTime = (Long) nextMap.get("time");
                    duration = nextTime - currentTime;
                } else {
                    // Records lie before range stop endTime/1000 seconds, which is not after
                    // endTime, so this stays positive.
                    duration = endTime - currentTime;
                }
                currentMap.put("entity_id", entityId);
                currentMap.put("custom_property_id", customPropertyId);
                currentMap.put("duration", duration);
                result.add(currentMap);
            }
        }
        return result;
    }

}
