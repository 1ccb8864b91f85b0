package com.lanrilor.iiot.apps.store.model;

import com.influxdb.client.InfluxDBClient;
import com.influxdb.client.InfluxDBClientFactory;
import com.influxdb.query.FluxTable;
import com.lanrilor.iiot.apps.store.common.DateUtil;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple4;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.influxdb.InfluxDB;
import org.influxdb.dto.Query;
import org.influxdb.dto.QueryResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SDK data model. It reads time series through a shared InfluxQL connection and through a per-call
 * Flux client in v1 compatibility mode.
 */
@SDK.Model(name = "iiot_influxdb", parent = "time_series_store", type = SDK.Model.ModelType.Data,
        displayName = "InfluxDB数据库存储操作")
public class InfluxDBStore extends Model {
    private static final Logger logger = LoggerFactory.getLogger(InfluxDBStore.class);
    /**
     * Static connection state shared by every instance. It must be populated before any query
     * runs.
     */
    static InfluxDB influxDB = null;
    static String dbUrl = null;
    static String dbUsername = null;
    static String dbPassword = null;
    static String dbName = null;

    // Builds the InfluxQL where clause for the filter's conditions
    private String getWhereSqlByFilter(Filter filter) {
        // "1=1" lets every condition begin with "and ". A null or empty filter yields a clause
        // that matches everything.
        StringBuilder whereSql = new StringBuilder("where 1=1 ");
        if (filter != null) {
            // Entries that are not FilterOp are skipped, so all conditions are joined with "and".
            for (Object filterOp : filter) {
                if (!(filterOp instanceof Filter.FilterOp)) {
                    continue;
                }
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                String field = child.getField().toString();
                Object value = child.getValue();
                String op = child.getOp();
                // Time values are written raw with an "ms" suffix, so they must be epoch
                // milliseconds, e.g. time >= 1000ms.
                if ("time".equals(field)) {
                    whereSql.append(String.format("and time %s %sms ", op, value));
                    continue;
                }
                switch (op) {
                    case "=":
                    case "!=":
                    case ">":
                    case "<":
                    case ">=":
                    case "<=":
                        // Only String values are quoted and escaped. Other values are written
                        // through their toString, unquoted.
                        if (value instanceof String) {
                            whereSql.append(String.format("and %s %s '%s' ", quoteIdentifier(field), op,
                                    escapeStringLiteral((String) value)));
                        } else {
                            whereSql.append(String.format("and %s %s %s ", quoteIdentifier(field), op, value));
                        }
                        break;
                    case "in":
                        List<String> valueList = (List<String>) value;
                        // Each value is anchored separately, so ["a","b"] becomes /^a$|^b$/ and
                        // matches only whole values.
                        String ps = valueList.stream().map(p -> "^" + escapeRegexLiteral(p) + "$").collect(Collectors.joining("|"));
                        whereSql.append(String.format("and %s=~/%s/ ", quoteIdentifier(field), ps));
                        break;
                    case "like":
                        // '%' is removed and the rest is matched as an unanchored regex, which
                        // makes it a substring match. "%abc%" becomes /abc/.
                        String valueStr = escapeRegexLiteral(value.toString().replace("%", ""));
                        whereSql.append(String.format("and %s=~/%s/ ", quoteIdentifier(field), valueStr));
                        break;
                    default:
                        // An unsupported operator aborts the whole query build.
                        throw new AppException(String.format("不支持的逻辑符号:%s", op));
                }
            }
        }
        return whereSql.toString();
    }

    /**
     * The backslash is escaped before the quote. The other order would double the backslash that
     * was just added for the quote. For example, it's becomes it\'s.
     */
    private static String escapeStringLiteral(String value) {
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Every ASCII character that is not a letter or digit is backslash-escaped, including '/' and
     * '_', so a value cannot close the /.../ delimiter or act as a regex operator. Non-ASCII
     * characters pass through unchanged. For example, "a_b.c" becomes a\_b\.c.
     */
    private static String escapeRegexLiteral(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (c < 0x80 && !Character.isLetterOrDigit(c)) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Wraps the name in double quotes after escaping backslash and then quote, so my"tag becomes
     * "my\"tag".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * The backslash goes first, for the same reason as in escapeStringLiteral. '$' is escaped so
     * that "${" inside a value is not read as Flux string interpolation.
     */
    private static String escapeFluxString(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$");
    }

    /**
     * Counts current_value points for the given entity/property pairs inside each entity's time
     * windows. Returns 0 for an empty timeList and on any failure.
     */
    public long queryCountByFilterTimeList(RecordSet rs, Filter filter, String countField,
                                           String database, String retentionPolicy, String measurement,
                                           List<Map<String, Object>> timeList) {
        if (timeList == null || timeList.size() == 0) {
            return 0L;
        }
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        Tuple4<List, List, Long, Long> entityIdPropertyIds = getQueryParamsFilter(filter);
        List<String> entityIds = entityIdPropertyIds.getItem1();
        List<String> customPropertyIds = entityIdPropertyIds.getItem2();
        Long startTime = entityIdPropertyIds.getItem3();
        Long endTime = entityIdPropertyIds.getItem4();
        List<String> entityIdCustomPropertyIdCondition = getFluxConditionByTimeList(entityIds, customPropertyIds, timeList);
        InfluxDBClient client = null;
        try {
            // init influxdb client
            client = InfluxDBClientFactory.createV1(dbUrl, dbUsername, dbPassword.toCharArray(), dbName, "autogen");
            String measurementFilter = String.format("r._measurement ==\"%s\"", escapeFluxString(measurement));
            String filterCustomPropertyId = String.join(" or ", entityIdCustomPropertyIdCondition);
            // Flux range() reads integer bounds as Unix seconds, so the millisecond bounds are
            // divided by 1000, e.g. 1700000000123 becomes 1700000000. With no time condition in
            // the filter, both bounds stay 0.
            String query = String.format("from(bucket: \"%s/%s\") |> range(start: %s, stop: %s) |> " +
                            "filter(fn:(r) => %s and (%s) and  r._field==\"current_value\") |> " +
                            "count(column: \"_value\")",
                    dbName, "autogen", startTime / 1000L, endTime / 1000L, measurementFilter,
                    filterCustomPropertyId);
            List<FluxTable> tables = client.getQueryApi().query(query);
            // Turning the Flux tables into a count is delegated to the iiot_influxdb_flux model.
            return (Long) rs.getMeta().get("iiot_influxdb_flux", new String[0]).call("parseFluxCount", new Object[]{tables});
        } catch (Exception e) {
            logger.error("influxdb服务，查询异常, entityIds:{}, customPropertyIds:{}", entityIds, customPropertyIds, e);
            return 0L;
        } finally {
            if (client != null) {
                try {
                    client.close();
                } catch (Exception e) {
                    logger.error("influxdb服务，state函数的client关闭异常", e);
                }
            }
        }
    }

    /**
     * Collects custom_property_id values: all of an "in" list, or a single "like" or "=" value
     * with '%' removed. Other operators on that field are ignored. A later time bound overwrites
     * an earlier one, and a missing bound stays 0. The filter must not be null here.
     */
    private Tuple4<List, List, Long, Long> getQueryParamsFilter(Filter filter) {
        List<String> customPropertyIdsParams = new ArrayList<>();
        Long startTime = 0L;
        Long endTime = 0L;
        for (Object filterOp : filter) {
            if (!(filterOp instanceof Filter.FilterOp)) {
                continue;
            }
            Filter.FilterOp child = (Filter.FilterOp) filterOp;
            String field = child.getField().toString();
            String op = child.getOp().toString();
            Object value = child.getValue();
            if ("custom_property_id".equals(field)) {
                if ("in".equals(child.getOp())) {
                    customPropertyIdsParams.addAll((List<String>) value);
                    continue;
                }
                if ("like".equals(child.getOp()) || "=".equals(child.getOp())) {
                    customPropertyIdsParams.add(value.toString().replace("%", ""));
                    continue;
                }
                continue;
            }
            if ("time".equals(field)) {
                if (">".equals(op) || ">=".equals(op)) {
                    startTime = (Long) value;
                    continue;
                }
                if ("<".equals(op) || "<=".equals(op)) {
                    endTime = (Long) value;
                    continue;
                }
            }
        }
        List<String> entityIds = new ArrayList<>();
        List<String> customPropertyIds = new ArrayList<>();
        for (String customPropertyIdsParam : customPropertyIdsParams) {
            // Splits at the first '_' only, so "12_temp_a" gives entity "12" and property
            // "temp_a". A value with no '_' makes indexOf return -1, and substring(0, -1) throws
            // StringIndexOutOfBoundsException.
            int index = customPropertyIdsParam.indexOf("_");
            String entityId = customPropertyIdsParam.substring(0, index);
            String customPropertyId = customPropertyIdsParam.substring(index + 1);
            // Removes duplicates while keeping first-seen order. This is a linear scan, which is
            // fine for short lists.
            if (entityIds.indexOf(entityId) < 0) {
                entityIds.add(entityId);
            }
            if (customPropertyIds.indexOf(customPropertyId) < 0) {
                customPropertyIds.add(customPropertyId);
            }
        }
        return new Tuple4<>(entityIds, customPropertyIds, startTime, endTime);
    }

    private String getCountSqlFromFilter(Filter filter, String countField, String database, String retentionPolicy,
                                         String measurement, List<List<String>> finalConditionList) {
        // Fully qualifies the measurement as database.retentionPolicy.measurement.
        measurement = String.format("%s.%s.%s", database, retentionPolicy, measurement);
        StringBuilder whereSql = new StringBuilder("where 1=1 ");
        if (filter != null) {
            for (Object filterOp : filter) {
                if (!(filterOp instanceof Filter.FilterOp)) {
                    continue;
                }
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                String field = child.getField().toString();
                Object value = child.getValue();
                String op = child.getOp();
                if ("time".equals(field)) {
                    whereSql.append(String.format("and time %s %sms ", op, value));
                    continue;
                }
                switch (op) {
                    case "=":
                    case "!=":
                    case ">":
                    case "<":
                    case ">=":
                    case "<=":
                        if (value instanceof String) {
                            whereSql.append(String.format("and %s %s '%s' ", quoteIdentifier(field), op,
                                    escapeStringLiteral((String) value)));
                        } else {
                            whereSql.append(String.format("and %s %s %s ", quoteIdentifier(field), op, value));
                        }
                        break;
                    case "like":
                        String valueStr = escapeRegexLiteral(value.toString().replace("%", ""));
                        whereSql.append(String.format("and %s=~/%s/ ", quoteIdentifier(field), valueStr));
                        break;
                    case "in":
                        List<String> valueList = (List<String>) value;
                        String ps = valueList.stream().map(InfluxDBStore::escapeRegexLiteral).collect(Collectors.joining("|"));
                        whereSql.append(String.format("and %s=~/^%s$/ ", quoteIdentifier(field), ps));
                        break;
                    default:
                        throw new AppException(String.format("不支持的逻辑符号:%s", op));
                }
            }
        }
        return String.format("SELECT count(%s) FROM %s %s", countField, measurement, whereSql);
    }

    /**
     * Uses the shared where builder. groupByStr and countFiled are inserted verbatim.
     */
    private String getCountGroupSqlFromFilter(Filter filter, String database, String retentionPolicy,
                                              String measurement, String countFiled, String groupByStr) {
        measurement = String.format("%s.%s.%s", database, retentionPolicy, measurement);
        String whereSql = getWhereSqlByFilter(filter);
        return String.format("SELECT count(%s) as value FROM %s %s group by %s ", countFiled, measurement, whereSql, groupByStr);
    }

    /**
     * This builder has no "like" case, so a like condition throws AppException.
     */
    private String getGroupSqlFromFilter(Filter filter, String database, String retentionPolicy,
                                         String measurement, long beforeTime, String groupBy, String interval) {
        measurement = String.format("%s.%s.%s", database, retentionPolicy, measurement);
        StringBuilder whereSql = new StringBuilder("where 1=1 ");
        if (filter != null) {
            for (Object filterOp : filter) {
                if (!(filterOp instanceof Filter.FilterOp)) {
                    continue;
                }
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                String field = child.getField().toString();
                Object value = child.getValue();
                String op = child.getOp();
                if ("time".equals(field)) {
                    whereSql.append(String.format("and time %s %sms ", op, value));
                    continue;
                }
                switch (op) {
                    case "=":
                    case "!=":
                    case ">":
                    case "<":
                    case ">=":
                    case "<=":
                        if (value instanceof String) {
                            whereSql.append(String.format("and %s %s '%s' ", quoteIdentifier(field), op,
                                    escapeStringLiteral((String) value)));
                        } else {
                            whereSql.append(String.format("and %s %s %s ", quoteIdentifier(field), op, value));
                        }
                        break;
                    case "in":
                        List<String> valueList = (List<String>) value;
                        String ps = valueList.stream().map(InfluxDBStore::escapeRegexLiteral).collect(Collectors.joining("|"));
                        whereSql.append(String.format("and %s=~/^%s$/ ", quoteIdentifier(field), ps));
                        break;
                    default:
                        throw new AppException(String.format("不支持的逻辑符号:%s", op));
                }
            }
        }
        // The where clause already begins with "where 1=1", so the cutoff is appended with "and".
        // Keeps the first point of each interval bucket after beforeTime. interval is inserted
        // verbatim, e.g. "1m".
        return String.format("select time, FIRST(current_value) as value,FIRST(qs) as qs  from %s  %s and time > %sms group by time(%s),%s ", measurement, whereSql, beforeTime, interval, groupBy);
    }


    /**
     * Builds one clause per entity that has at least one window: its property ids as an unanchored
     * regex, AND any of its half-open [start, end) windows. Entity 7, properties a and b, window
     * 100..200 gives (custom_property_id =~/7\_a|7\_b/ and ((time >= 100ms and time < 200ms))).
     * Returns "" when no entity has a window.
     */
    private String getConditionSqlByTimeList(List<String> entityIds, List<String> customPropertyIds,
                                             List<Map<String, Object>> timeList) {
        List<String> entityIdConditionList = new ArrayList<>();
        for (String entityId : entityIds) {
            // Matching uses equals on the "entity_id" value, so that value must be a String equal
            // to the id. A Long id would never match.
            List<Map<String, Object>> timeByEntity = timeList.stream().filter(bean -> entityId.equals(bean.get("entity_id"))).collect(Collectors.toList());
            if (timeByEntity.size() == 0) {
                continue;
            }
            List<String> entityCustomPropertyIds = new ArrayList<>();
            for (String customPropertyId : customPropertyIds) {
                entityCustomPropertyIds.add(escapeRegexLiteral(entityId + "_" + customPropertyId));
            }
            List<String> timeConditionList = new ArrayList<>();
            for (Map<String, Object> timeItem : timeByEntity) {
                Long startTimeByCondition = (Long) timeItem.get("start_time");
                Long endTimeByCondition = (Long) timeItem.get("end_time");
                String timeConditionItem = String.format("(time >= %sms and time < %sms)", startTimeByCondition, endTimeByCondition);
                timeConditionList.add(timeConditionItem);
            }
            String timeCondition = String.join(" or ", timeConditionList);
            String pidCondition = String.join("|", entityCustomPropertyIds);
            String conditionByEntity = String.format("(custom_property_id =~/%s/ and (%s))", pidCondition, timeCondition);
            entityIdConditionList.add(conditionByEntity);
        }
        if (entityIdConditionList.size() > 0) {
            return String.format("(%s)", String.join(" or ", entityIdConditionList));
        }
        return "";
    }

    /**
     * Flux form of the same per-entity conditions. The caller joins the returned list with " or ".
     * Entities with no window are left out.
     */
    private List<String> getFluxConditionByTimeList(List<String> entityIds, List<String> customPropertyIds,
                                                    List<Map<String, Object>> timeList) {
        List<String> result = new ArrayList<>();
        for (String entityId : entityIds) {
            List<Map<String, Object>> timeByEntity = timeList.stream().filter(bean -> entityId.equals(bean.get("entity_id"))).collect(Collectors.toList());
            if (timeByEntity.size() == 0) {
                continue;
            }

            List<String> entityCustomPropertyIds = new ArrayList<>();
            for (String customPropertyId : customPropertyIds) {
                entityCustomPropertyIds.add(String.format("r.custom_property_id == \"%s\"", escapeFluxString(entityId + "_" + customPropertyId)));
            }
            String entityIdCustomPropertyIdCondition = String.join(" or ", entityCustomPropertyIds);
            List<String> entityIdTimeList = new ArrayList<>();
            for (Map<String, Object> timeItem : timeByEntity) {
                Long startTimeByCondition = (Long) timeItem.get("start_time");
                String startTime = DateUtil.toUtcStr(startTimeByCondition);
                Long endTimeByCondition = (Long) timeItem.get("end_time");
                // The converted start and end are inserted unquoted, so they are written into the
                // query as Flux time expressions.
                String endTime = DateUtil.toUtcStr(endTimeByCondition);
                String timeConditionItem = String.format("(r._time >= %s and r._time < %s )",
                        startTime, endTime);
                entityIdTimeList.add(timeConditionItem);
            }
            String timeCondition = String.join(" or ", entityIdTimeList);
            String entityIdCondition = String.format("((%s) and (%s))", entityIdCustomPropertyIdCondition,
                    timeCondition);
            result.add(entityIdCondition);
        }
        return result;
    }

    private String getAggregationSql(String database, String retentionPolicy, String measurement, String method, String field,
                                     List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return getAggregationSql(database, retentionPolicy, measurement, method, field, entityIds,
                customPropertyIds, startTime, endTime, null);
    }

    /**
     * A blank retention policy defaults to "autogen". Without time windows, every entity/property
     * pair becomes an anchored alternative: entity 1 with properties a and b gives
     * /^1\_a$|^1\_b$/.
     */
    private String getAggregationSql(String database, String retentionPolicy, String measurement, String method, String field,
                                     List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime,
                                     List<Map<String, Object>> timeList) {
        String customPropertyIdCondition = "";
        if (StringUtils.isBlank(retentionPolicy)) {
            retentionPolicy = "autogen";
        }
        String finalMeasurement = String.format("%s.%s.%s", database, retentionPolicy, measurement);
        if(timeList !=null && timeList.size() !=0){
            customPropertyIdCondition = getConditionSqlByTimeList(entityIds, customPropertyIds, timeList);
        } else {
            StringBuilder sbPid = new StringBuilder();
            for (String entityId : entityIds) {
                for (String customPropertyId : customPropertyIds) {
                    sbPid.append("^").append(escapeRegexLiteral(entityId + "_" + customPropertyId)).append("$").append("|");
                }
            }
            // Drops the trailing '|'. If entityIds or customPropertyIds is empty, nothing was
            // appended and setLength(-1) throws StringIndexOutOfBoundsException.
            sbPid.setLength(sbPid.length() - 1);
            customPropertyIdCondition = String.format("custom_property_id=~/%s/", sbPid);
        }
        String methodField = String.format("%s(%s)", method,field);
        // "discount" is mapped to a distinct count of the field.
        if("discount".equals(method)) {
            methodField = String.format("count(distinct(%s))", field);
        }
        // Keeps only rows whose qs is 'good' or '1', within [start, end). Grouping yields one
        // series per custom_property_id.
        return String.format("select %s as value from %s where %s and time >= %sms and time < %sms and (qs='good' or qs='1') group by custom_property_id", methodField, finalMeasurement, customPropertyIdCondition, startTime, endTime);
    }

    /**
     * Reads only the first statement's result. Returns an empty list when there are no series.
     * Each row is tagged with its series' custom_property_id.
     */
    public List<Map<String, Object>> queryGroup(RecordSet rs, String sql) {
        QueryResult results = influxDB.query(new Query(sql, dbName));
        QueryResult.Result oneResult = results.getResults().get(0);
        if (oneResult.getSeries() == null || oneResult.getSeries().size() == 0) {
            return new ArrayList<>();
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (QueryResult.Series series : oneResult.getSeries()) {
            List<String> columns = series.getColumns();
            List<List<Object>> values = series.getValues();
            List<Map<String, Object>> resultByProperty = new ArrayList<>();
            Map<String, String> tags = series.getTags();
            // Without a group-by the tags may be null. MapUtils then returns null, and rows get a
            // null custom_property_id.
            String customPropertyIdStr = MapUtils.getString(tags, "custom_property_id");
            for (List<Object> value : values) {
                Map<String, Object> row = new HashMap<>();
                for (String column : columns) {
                    int index = columns.indexOf(column);
                    Object v = value.get(index);
                    row.put(column, v);
                }
                row.put("custom_property_id", customPropertyIdStr);
                resultByProperty.add(row);
            }
            result.addAll(resultByProperty);
        }
        return result;
    }

    /**
     * Expects series grouped by custom_property_id. A series without that tag makes indexOf throw
     * NullPointerException.
     */
    private List<Map<String, Object>> queryGroupBy(String sql) {
        QueryResult results = influxDB.query(new Query(sql, dbName));
        QueryResult.Result oneResult = results.getResults().get(0);
        if (oneResult.getSeries() == null || oneResult.getSeries().size() == 0) {
            return new ArrayList<>();
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (QueryResult.Series series : oneResult.getSeries()) {
            Map<String, Object> resultByPropertyId = new HashMap<>();
            List<String> columns = series.getColumns();
            List<List<Object>> values = series.getValues();
            List<Map<String, Object>> resultByProperty = new ArrayList<>();
            Map<String, String> tags = series.getTags();
            String tagStr = MapUtils.getString(tags, "custom_property_id");
            // split the tag "<entityId>_<propertyId>" into its two parts
            int eIndex = tagStr.indexOf("_");
            String entityId = tagStr.substring(0, eIndex);
            String propertyId = tagStr.substring(eIndex + 1);
            // Rewrites the series' own tag map: custom_property_id now holds only the property
            // part, and entity_id is added.
            tags.put("entity_id",entityId);
            tags.put("custom_property_id",propertyId);
            resultByPropertyId.put("tags", tags);
            for (List<Object> value : values) {
                Map<String, Object> row = new HashMap<>();
                for (String column : columns) {
                    int index = columns.indexOf(column);
                    Object v = value.get(index);
                    row.put(column, v);
                }
                resultByProperty.add(row);
            }
            resultByPropertyId.put("values", resultByProperty);
            result.add(resultByPropertyId);
        }
        return result;
    }

    /**
     * The value type is chosen by measurement name, with String as the fallback. MapUtils returns
     * null when the key is missing or cannot be converted.
     */
    private Object parseCurrentValueByMeasurement(String measurement, Map<String, Object> fields) {
        Object currentValue;
        switch (measurement) {
            case "device_tag_value_boolean":
                currentValue = MapUtils.getBoolean(fields, "current_value");
                break;
            case "device_tag_value_double":
                currentValue = MapUtils.getDouble(fields, "current_value");
                break;
            case "device_tag_value_int":
                currentValue = MapUtils.getInteger(fields, "current_value");
                break;
            default:
                currentValue = MapUtils.getString(fields, "current_value");
                break;
        }
        return currentValue;
    }

    @SDK.MethodService(description = "max最大值")
    public List<Map<String, Object>> max(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        try {
            List<Map<String, Object>> result = new ArrayList<>();
            Set<String> measurements = new HashSet<>();
            measurements.add("device_tag_value_int");
            measurements.add("device_tag_value_double");
            // Queries the int and double measurements separately and merges both into one list.
            // HashSet iteration order is unspecified, so which measurement's rows come first is
            // not fixed.
            for (String measurement : measurements) {
                String sql = getAggregationSql(dbName, "", measurement, "max", "current_value", entityIds, customPropertyIds, startTime, endTime);
                List<Map<String, Object>> groupResult = queryGroupBy(sql);
                installAggregationResult(groupResult, result, startTime);
            }
            return result;
        } catch (Exception e) {
            logger.error("influxdbStore 查询max异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}", rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }
}
