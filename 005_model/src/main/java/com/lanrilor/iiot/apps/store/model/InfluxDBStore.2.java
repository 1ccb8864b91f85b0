package com.lanrilor.iiot.apps.store.model;

import com.influxdb.client.InfluxDBClient;
import com.influxdb.client.InfluxDBClientFactory;
import com.influxdb.query.FluxTable;
import com.lanrilor.iiot.apps.store.common.DateUtil;
import com.lanrilor.iiot.apps.store.common.QualityEnum;
import com.lanrilor.iiot.apps.store.common.StoreConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.snest.engine.utils.Tuple4;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.influxdb.InfluxDB;
import org.influxdb.dto.BatchPoints;
import org.influxdb.dto.Point;
import org.influxdb.dto.Query;
import org.influxdb.dto.QueryResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_influxdb", parent = "time_series_store", type = SDK.Model.ModelType.Data, displayName = "InfluxDB数据库存储操作")
public class InfluxDBStore extends Model {

    private static final Logger logger = LoggerFactory.getLogger(InfluxDBStore.class);

    static InfluxDB influxDB = null;
    static String dbUrl = null;
    static String dbUsername = null;
    static String dbPassword = null;
    static String dbName = null;

    public String batchInsert(RecordSet rs, String database, String measurement, String retentionPolicy, List<Map<String, String>> tagsList, List<Map<String, Object>> fieldsList) {
        if (CollectionUtils.isEmpty(fieldsList)) {
            throw new IllegalArgumentException("fieldsList不能为空");
        }
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        BatchPoints batchPoints = BatchPoints.database(database)
                .consistency(InfluxDB.ConsistencyLevel.ANY)
                .retentionPolicy(retentionPolicy)
                .build();

        boolean hasTags = CollectionUtils.isNotEmpty(tagsList);
        for (int i = 0; i < fieldsList.size(); i++) {
            Map<String, Object> fields = fieldsList.get(i);
            Object currentValue = parseCurrentValueByMeasurement(measurement, fields);
            fields.put("current_value", currentValue);

            long time = MapUtils.getLongValue(fields, "time", 0);
            fields.remove("time");

            Point.Builder pointBuilder = Point.measurement(measurement)
                .time(time, TimeUnit.MILLISECONDS)
                .fields(fields);

            if (hasTags) {
                pointBuilder.tag(tagsList.get(i));
            }
            batchPoints.point(pointBuilder.build());
        }
        try {
            influxDB.write(batchPoints);
            return "success";
        } catch (Exception e) {
            String msg = e.toString();
            if (msg.contains("TimeoutException")) {
                return "timeout：" + msg;
            } else if (msg.contains("ConnectException")) {
                return "disconnect：" + msg;
            } else if (msg.contains("PointsBeyondRetentionPolicyException")) {
                return "expire：" + msg;
            } else if (msg.contains("field type conflict")) {
                return "error_type：" + msg;
            } else {
                return "error：" + msg;
            }
        }
    }

    public String batchInsert2(RecordSet rs, String measurement, List<Map<String, Object>> valuesList) {
        BatchPoints batchPoints = BatchPoints.database(dbName)
                .consistency(InfluxDB.ConsistencyLevel.ANY)
                .build();

        for (Map<String, Object> values : valuesList) {
            Map<String, Object> fields = MapUtils.getMap(values, "fields");
            Object currentValue = parseCurrentValueByMeasurement(measurement, fields);
            fields.put("qs", MapUtils.getInteger(StoreConstant.QS_STR2INT_MAP, MapUtils.getString(fields, "qs"), QualityEnum.Unknown.getV1()));
            fields.put("current_value", currentValue);

            long time = MapUtils.getLongValue(fields, "time", 0);
            Map<String, String> tags = MapUtils.getMap(values, "tags");
            Point.Builder pointBuilder = Point.measurement(measurement)
                    .time(time, TimeUnit.MILLISECONDS)
                    .tag(tags)
                    .fields(fields);
            batchPoints.point(pointBuilder.build());
        }
        try {
            influxDB.write(batchPoints);
            return "success";
        } catch (Exception e) {
            String msg = e.toString().toLowerCase();
            if (msg.contains("timeout")) {
                return "timeout：" + msg;
            } else if (msg.contains("connect")) {
                return "disconnect：" + msg;
            } else if (msg.contains("pointsbeyondretentionpolicy") || msg.contains("points beyond retention policy")) {
                return "expire：" + msg;
            } else if (msg.contains("field type conflict")) {
                // 字段类型冲突
                return "syntax：" + msg;
            } else {
                return "error：" + msg;
            }
        }
    }

    /**
     * 在默认库上执行删除语句
     */
    public void delete(RecordSet rs, String sql) {
        influxDB.query(new Query(sql, dbName));
    }

    public void updateByTag(RecordSet rs, List<Map<String, String>> delTagList, List<Long> timeList, List<Map<String, String>> tagsList, List<Map<String, Object>> fieldsList,
                            String database, String retentionPolicy, String measurement) {
        for (int i = 0; i < delTagList.size(); i++) {
            deleteByTag(rs, delTagList.get(i), timeList.get(i), database, retentionPolicy, measurement);
        }
        batchInsert(rs, database, measurement, retentionPolicy, tagsList, fieldsList);
    }

    private void deleteByTag(RecordSet rs, Map<String,String> tagItem, long time, String database, String retentionPolicy, String measurement) {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        if (StringUtils.isBlank(retentionPolicy)) {
            retentionPolicy = "autogen";
        }
        Filter filter = new Filter();
        if (tagItem.containsKey("id") && tagItem.containsKey("entity_id") && tagItem.containsKey("alarm_id")
                && tagItem.containsKey("is_not") && tagItem.containsKey("alarm_type")) {
            //告警标签齐全时只按id删除
            filter.and(Filter.equal("id", tagItem.get("id")));
        } else {
            for (Map.Entry<String, String> entry : tagItem.entrySet()) {
                filter.and(Filter.equal(entry.getKey(), entry.getValue()));
            }
        }

        String whereSql = getWhereSqlByFilter(filter);
        if (whereSql.equals("where 1=1 ")) {
          throw new AppException("不允许不带条件删除数据");
        }
        String sql = String.format("delete FROM %s %s", measurement, whereSql);
        influxDB.query(new Query(sql, database));
    }

    public  List<Map<String, Object>> queryCountGroupByFilter(RecordSet rs, Filter filter, String database, String retentionPolicy, String measurement, String countField, String groupByStr) {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        if (StringUtils.isBlank(retentionPolicy)) {
            retentionPolicy = "autogen";
        }
        String sql = getCountGroupSqlFromFilter(filter, database, retentionPolicy, measurement, countField, groupByStr);
        return (List<Map<String, Object>>) rs.call("queryCommonGroupBySql", sql);
    }

    public  List<Map<String, Object>> queryCommonGroupBySql(RecordSet rs, String sql) {

        QueryResult results = influxDB.query(new Query(sql, dbName));

        QueryResult.Result oneResult = results.getResults().get(0);
        if (oneResult.getSeries() == null || oneResult.getSeries().size() == 0)
            return new ArrayList<>();

        List<Map<String, Object>> result = new ArrayList<>();
        for (QueryResult.Series series : oneResult.getSeries()) {
            Map<String, Object> resultItem = new HashMap<>();
            List<String> columns = series.getColumns();
            List<List<Object>> values = series.getValues();
            List<Map<String, Object>> resultByProperty = new ArrayList<>();

            Map<String, String> tags = series.getTags() ;
            resultItem.put("tags" ,tags);

            for(List<Object> value : values){
                Map<String ,Object> row = new HashMap<>();
                for(String column : columns){
                    int index = columns.indexOf(column);
                    Object v = value.get(index);
                    row.put(column ,v);
                }
                resultByProperty.add(row);

            }
            resultItem.put("values" ,resultByProperty);
            result.add(resultItem);
        }
        return result;

    }

    public void createRetentionPolicyForDatabase(RecordSet rs, String database, String policyName, String duration, Boolean isDefault) {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        //DURATION属性用于设置数据保留时间
        //DEFAULT表示是否设为数据库默认存储策略
        String sql = String.format("CREATE RETENTION POLICY \"%s\" ON \"%s\" DURATION %s REPLICATION 1 ", policyName, database, duration);
        if (isDefault) sql += " DEFAULT";
        rs.call("query", sql);
    }

    public void createRetentionPolicy(RecordSet rs, String policyName, String duration, int replication, Boolean isDefault) {
        rs.call("createRetentionPolicyForDatabase",new Object[]{dbName, policyName, duration, isDefault});
    }


    public boolean existsRetentionPolicyForDatabase(RecordSet rs, String database, String policyName) {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        String query = String.format("SHOW RETENTION POLICIES ON \"%s\"", database);
        QueryResult queryResult = influxDB.query(new Query(query, database));

        if (queryResult.getResults() == null || queryResult.getResults().isEmpty()) {
            return false;
        }
        QueryResult.Result result = queryResult.getResults().get(0);
        if (result.getSeries() == null || result.getSeries().isEmpty()) {
            return false;
        }
        QueryResult.Series series = result.getSeries().get(0);
        if (series.getValues() == null || series.getValues().isEmpty()) {
            return false;
        }

        List<List<Object>> values = series.getValues();
        for (List<Object> row : values) {
            String retentionPolicyName = row.get(0).toString();
            if (retentionPolicyName.equals(policyName)) {
                return true;
            }
        }
        return false;
    }

    public void updateRetentionPolicyForDatabase(RecordSet rs, String database, String policyName, String duration) {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        if (StringUtils.isBlank(policyName)) {
            policyName = "autogen";
        }
        String sql = String.format("ALTER RETENTION POLICY \"%s\" ON \"%s\" DURATION %s REPLICATION 1", policyName, database, duration);
        rs.call("query", sql);
    }


    public int getRetentionPolicyDayForDatabase(RecordSet rs, String database, String policyName) {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        if (StringUtils.isBlank(policyName)) {
            policyName = "autogen";
        }
        String query = String.format("SHOW RETENTION POLICIES ON \"%s\"", database);
        QueryResult queryResult = influxDB.query(new Query(query, database));

        if (queryResult.getResults() == null || queryResult.getResults().isEmpty()) {
            return 0;
        }
        QueryResult.Result result = queryResult.getResults().get(0);
        if (result.getSeries() == null || result.getSeries().isEmpty()) {
            return 0;
        }
        QueryResult.Series series = result.getSeries().get(0);
        if (series.getValues() == null || series.getValues().isEmpty()) {
            return 0;
        }

        List<List<Object>> values = series.getValues();
        for (List<Object> row : values) {
            String retentionPolicyName = row.get(0).toString();
            if (retentionPolicyName.equals(policyName)) {
                //保留时长形如 168h0m0s，取小时数换算成天
                String defaultRetention = row.get(1).toString();
                int hourIndex = defaultRetention.indexOf("h");
                if (hourIndex < 0) {
                    continue;
                }
                String hourStr = defaultRetention.substring(0, hourIndex);
                if (NumberUtils.isCreatable(hourStr)) {
                    return (Integer.parseInt(hourStr)) / 24;
                }
            }
        }
        return 0;
    }

    public List<Map<String, Object>> queryByFilterTimeList(RecordSet rs, Filter filter, String database, String retentionPolicy, String measurement, String propertyStr, int limit, int offset,List<Map<String, Object>> timeList) throws SQLException {
       return queryByFilterTimeListAndFrequency(rs, filter, database, retentionPolicy, measurement, propertyStr, limit, offset, timeList,null);

    }

    public List<Map<String, Object>> queryByFilterAndFrequency(RecordSet rs, Filter filter, String database, String retentionPolicy, String measurement, String propertyStr, int limit, int offset,String frequency) throws SQLException {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        if (StringUtils.isBlank(retentionPolicy)) {
            retentionPolicy = "autogen";
        }
        String sql = getSqlFromFilter(filter, database, retentionPolicy, measurement, propertyStr, limit, offset,frequency);
        return (List<Map<String, Object>>) rs.call("query", sql);
    }

    private List<String> getEntityIdsByFilter(Filter filter) {
        if (filter == null) {
            return new ArrayList<>();
        }
        List<String> result = new ArrayList<>();
        for (Object filterOp : filter) {
            if (!(filterOp instanceof Filter.FilterOp)) {
                continue;
            }
            Filter.FilterOp child = (Filter.FilterOp) filterOp;

            String field = child.getField().toString();
            Object value = child.getValue();

            if ("entity_id".equals(field)) {
                if ("in".equals(child.getOp())) {
                    result.addAll((List<String>) value);
                } else if ("like".equals(child.getOp()) || "=".equals(child.getOp())) {
                    result.add(value.toString().replace("%", ""));
                }
            }

        }
        return result.stream().distinct().collect(Collectors.toList());
    }

    private List<String> getPropertyIdsByFilter(Filter filter) {
        if (filter == null) {
            return new ArrayList<>();
        }
        List<String> result = new ArrayList<>();
        for (Object filterOp : filter) {
            if (!(filterOp instanceof Filter.FilterOp)) {
                continue;
            }
            Filter.FilterOp child = (Filter.FilterOp) filterOp;

            String field = child.getField().toString();
            Object value = child.getValue();

            if ("custom_property_id".equals(field)) {
                if ("in".equals(child.getOp())) {
                    result.addAll((List<String>) value);
                } else if ("like".equals(child.getOp()) || "=".equals(child.getOp())) {
                    result.add(value.toString().replace("%", ""));
                }
            }

        }
        return result.stream().distinct().collect(Collectors.toList());
    }

    private Tuple<Long, Long> getTimeRangeByFilter(Filter filter) {
        if (filter == null) {
            return new Tuple(null, null);
        }
        Long startTs = null;
        Long endTs = null;
        for (Object filterOp : filter) {
            if (!(filterOp instanceof Filter.FilterOp)) {
                continue;
            }
            Filter.FilterOp child = (Filter.FilterOp) filterOp;

            String field = child.getField().toString();
            Object value = child.getValue();

            if ("basic_time".equals(field)) {
                if (child.getOp().contains(">")) {
                    startTs = DateUtil.objToTimeMillis(value);
                }

                if (child.getOp().contains("<")) {
                    endTs = DateUtil.objToTimeMillis(value);
                }
            }

        }
        return new Tuple(startTs, endTs);
    }

    public List<Map<String, Object>> queryByFilterTimeListAndFrequency(RecordSet rs, Filter filter, String database, String retentionPolicy, String measurement, String propertyStr, int limit, int offset,List<Map<String, Object>> timeList, String frequency) throws SQLException {
        if (CollectionUtils.isEmpty(timeList)) {
            return new ArrayList<>();
        }
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        Tuple4<List,List,Long,Long> entityIdPropertyIds = getQueryParamsFilter(filter);
        List<String> entityIds = entityIdPropertyIds.getItem1();
        List<String> customPropertyIds = entityIdPropertyIds.getItem2();
        Long startTime = entityIdPropertyIds.getItem3();
        Long endTime = entityIdPropertyIds.getItem4();

        List<String> entityIdCustomPropertyIdCondition = getFluxConditionByTimeList(entityIds, customPropertyIds, timeList);


        InfluxDBClient client = null;
        String query = null;
        try {
            client = InfluxDBClientFactory.createV1(dbUrl, dbUsername,
                    dbPassword.toCharArray(),
                    dbName,
                    "autogen");
            String measurementFilter =String.format("r._measurement ==\"%s\"",measurement);
            String filterCustomPropertyId = String.join(" or ", entityIdCustomPropertyIdCondition);
            if(StringUtils.isNotBlank(frequency)){
                query = String.format("from(bucket: \"%s/%s\") |> range(start: %s, stop: %s) |> filter(fn:(r) => %s and (%s) ) |> sort(columns:[\"time desc\"]) |> aggregateWindow(every: %s, fn: last)|> fill(usePrevious: true)|> drop(columns: [\"_start\",\"_stop\",\"_measurement\"]) |> limit(n:%s,offset:%s)",
                        dbName, "autogen",startTime/1000, endTime/1000, measurementFilter, filterCustomPropertyId,frequency, limit,offset);
            }else{
                query = String.format("from(bucket: \"%s/%s\") |> range(start: %s, stop: %s) |> filter(fn:(r) => %s and (%s) ) |> sort(columns:[\"time desc\"]) |> drop(columns: [\"_start\",\"_stop\",\"_measurement\"]) |> limit(n:%s,offset:%s)",
                        dbName, "autogen",startTime/1000, endTime/1000, measurementFilter, filterCustomPropertyId, limit,offset);
            }

            List<FluxTable> tables = client.getQueryApi().query(query);

            return (List<Map<String, Object>>) rs.getMeta().get("iiot_influxdb_flux", new String[0]).call("parseFluxList", new Object[]{tables});
        } catch (Exception e) {
            logger.error("influxdb服务，查询异常, entityIds:{}, customPropertyIds:{}, sql：{}", entityIds, customPropertyIds, query, e);
        } finally {
            if (client != null) {
                try {
                    client.close();
                } catch (Exception e2) {
                    logger.error("influxdb服务，state函数的client关闭异常", e2);
                }
            }
        }

        return new ArrayList<>();
    }

    private String getSqlFromFilter(Filter filter, String database, String retentionPolicy, String measurement, String propertyStr, int limit, int offset, String frequency) {
        if (StringUtils.isBlank(retentionPolicy)) {
            retentionPolicy = "autogen";
        }
        String finalMeasurement = String.format("%s.%s.%s", database, retentionPolicy, measurement);
        //组装filter生成where条件
        String whereSql = getWhereSqlByFilter(filter);
        String limitStr = String.format(" LIMIT %s OFFSET %s", limit, offset);


        String orderBy = "order by time desc ";

        //处理influx保留字段
        propertyStr = StringUtils.replace(propertyStr,",name,",",\"name\",");

        if(StringUtils.isNotBlank(frequency)){
            //如果有频率功能 ，就需要分组
            propertyStr =  propertyStr.replace("current_value","last(current_value) as current_value");
            String groupByTimeStr = String.format(" GROUP BY time(%s),%s fill(previous)",frequency,"custom_property_id");
            return String.format("SELECT %s FROM %s %s %s %s %s", propertyStr, finalMeasurement, whereSql,groupByTimeStr,orderBy, limitStr);

        }

        return String.format("SELECT %s FROM %s %s %s %s", propertyStr, finalMeasurement, whereSql,orderBy, limitStr);
    }

}
