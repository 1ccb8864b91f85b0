package com.lanrilor.iiot.apps.store.model;

import com.lanrilor.iiot.apps.store.common.AdjacentType;
import com.lanrilor.iiot.apps.store.common.AdjacentUtils;
import com.lanrilor.iiot.apps.store.common.DateUtil;
import com.lanrilor.iiot.apps.store.utils.DbUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.OkHttpClient;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.influxdb.InfluxDB;
import org.influxdb.InfluxDBFactory;
import org.influxdb.dto.Query;
import org.influxdb.dto.QueryResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_influxdb",
        displayName = "InfluxDB数据库存储操作",
        parent = "time_series_store",
        type = SDK.Model.ModelType.Data)
public class InfluxDBStore extends Model {
    private static final Logger logger = LoggerFactory.getLogger(InfluxDBStore.class);

    /**
     * One builder is shared by every connection. Connect fails after 5 s, while reads and writes
     * may take up to 10 minutes for long queries.
     */
    private static OkHttpClient.Builder CLIENT = new OkHttpClient.Builder()
            .connectTimeout(5000, TimeUnit.MILLISECONDS)
            .readTimeout(600000, TimeUnit.MILLISECONDS)
            .writeTimeout(600000, TimeUnit.MILLISECONDS);

    static InfluxDB influxDB = null;
    static String dbName = null;
    // 缓存的数据最早时间，0表示尚未查询
    private static Long dbFirstTime = 0L;

    public Long getFirstTime(RecordSet rs) {
        // The cache is static and shared by all instances. Once it is non-zero, the measurements
        // are never queried again.
        if (dbFirstTime != 0L) {
            return dbFirstTime;
        }
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_string");
        measurements.add("device_tag_value_boolean");
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        Long firstTime = 0L;
        for (String measurement : measurements) {
            String finalMeasurement = getFinalMeasurement(dbName, "", measurement);
            String sql = String.format("select first(current_value)  from %s ", finalMeasurement);
            List<Map<String, Object>> temps = null;
            try {
                temps = (List<Map<String, Object>>) rs.call("query", new Object[]{sql});
            } catch (Exception e) {
                logger.error("获取数据最早时间超时，sql:{}", sql);
            }
            if (CollectionUtils.isEmpty(temps)) {
                continue;
            }
            for (Map<String, Object> temp : temps) {
                Object timeObj = temp.get("time");
                Long time = DateUtil.utcStrToMillis(timeObj.toString());
                // Keeps the smallest time seen. Zero marks "none yet", so the first time found is
                // always taken.
                if (firstTime != 0L && firstTime <= time) {
                    continue;
                }
                firstTime = time;
            }
        }
        if (firstTime == 0L) {
            // 没有数据时默认取当前时间往前180天
            Long nowTime = System.currentTimeMillis();
            // 15552000000 ms is 180 × 86,400,000 ms. This fallback is also stored in dbFirstTime,
            // so data written later never replaces it until the class is reloaded.
            firstTime = nowTime - 15552000000L;
        }
        dbFirstTime = firstTime;
        return firstTime;
    }

    /**
     * A blank retention policy falls back to autogen, e.g. mydb.autogen.device_tag_value_int.
     */
    private String getFinalMeasurement(String database, String retentionPolicy, String measurement) {
        if (StringUtils.isBlank(retentionPolicy)) {
            retentionPolicy = "autogen";
        }
        return String.format("%s.%s.%s", database, retentionPolicy, measurement);
    }

    /**
     * Returns one row per stored int or double point whose time falls in one of that entity's
     * windows. Each row's value is derived from the previous value and the current value of the
     * same entity and property.
     */
    private List<Map<String, Object>> aggAdjacentByTimeList(RecordSet rs, AdjacentType adjacentType,
            List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime,
            List<Map<String, Object>> entityIdTimeList) {
        if (entityIdTimeList == null || entityIdTimeList.size() == 0) {
            return new ArrayList<>();
        }
        try {
            // 按实体分组的有效时间段
            Map<String, List<Tuple<Long, Long>>> entityIdTimeMap = new HashMap<>();
            for (Map<String, Object> entityIdTime : entityIdTimeList) {
                String entityId = entityIdTime.get("entity_id").toString();
                Long startTimeByCondition = (Long) entityIdTime.get("start_time");
                Long endTimeByCondition = (Long) entityIdTime.get("end_time");
                List<Tuple<Long, Long>> timeTupleByEntity = new ArrayList<>();
                if (entityIdTimeMap.containsKey(entityId)) {
                    timeTupleByEntity = entityIdTimeMap.get(entityId);
                }
                timeTupleByEntity.add(new Tuple<>(startTimeByCondition, endTimeByCondition));
                entityIdTimeMap.put(entityId, timeTupleByEntity);
            }

            // 取开始时间前一个月内的最后一个值作为前值
            Map<String, Double> preCustomPropertyIdValue = new HashMap<>();
            // 2592000000 ms is 30 × 86,400,000 ms. For startTime 1,700,000,000,000 the lookback
            // starts at 1,697,408,000,000.
            Long beforeOneMonth = startTime - 2592000000L;
            List<Map<String, Object>> lastData = last(rs, entityIds, customPropertyIds, beforeOneMonth, startTime);
            if (lastData != null) {
                for (Map<String, Object> dataItem : lastData) {
                    // Rows without a value are skipped, leaving that key with no previous value
                    // unless a later row sets it.
                    if (dataItem.get("value") == null) {
                        continue;
                    }
                    String finalCustomPropertyId = dataItem.get("entity_id") + "_"
                            + dataItem.get("custom_property_id");
                    Double value = Double.parseDouble(dataItem.get("value").toString());
                    preCustomPropertyIdValue.put(finalCustomPropertyId, value);
                }
            }

            List<Map<String, Object>> result = new ArrayList<>();
            Set<String> measurements = new HashSet<>();
            measurements.add("device_tag_value_int");
            measurements.add("device_tag_value_double");
            List<String> finalCustomPropertyIds = new ArrayList<>();
            // Entities with no time window get no query ids, so their data is never fetched.
            for (String entityId : entityIds) {
                if (!entityIdTimeMap.containsKey(entityId)) {
                    continue;
                }
                for (String customPropertyId : customPropertyIds) {
                    String finalCustomPropertyId = entityId + "_" + customPropertyId;
                    finalCustomPropertyIds.add(finalCustomPropertyId);
                }
            }
            if (finalCustomPropertyIds.size() == 0) {
                return new ArrayList<>();
            }
            for (String measurement : measurements) {
                // Pages of 5000 rows. A page shorter than the limit ends the loop, so exactly 5000
                // rows costs one more query that returns fewer.
                Integer limit = 5000;
                Integer offset = 0;
                Boolean hasNext = true;
                // 分页查询
                while (hasNext) {
                    String sql = getQuerySql(measurement, finalCustomPropertyIds, startTime, endTime, limit, offset);
                    List<Map<String, Object>> queryList = query(rs, sql);
                    // A null page is treated as empty, which also ends paging.
                    if (queryList == null) {
                        queryList = new ArrayList<>();
                    }
                    if (queryList.size() < limit) {
                        hasNext = false;
                    }
                    for (Map<String, Object> item : queryList) {
                        String entityIdCustomPropertyId = (String) item.get("custom_property_id");
                        // Index 0 is taken as the entity and index 1 as the property. This only
                        // splits correctly when the entity id contains no underscore.
                        String[] entityIdCustomPropertyIdPart = entityIdCustomPropertyId.split("_");
                        String entityId = entityIdCustomPropertyIdPart[0];
                        String customPropertyId = entityIdCustomPropertyIdPart[1];
                        List<Tuple<Long, Long>> entityTimeList = entityIdTimeMap.get(entityId);
                        Long timeByItem = DateUtil.utcStrToMillis(item.get("time").toString());
                        if (!DateUtil.checkTimeValid(timeByItem, entityTimeList)) {
                            continue;
                        }
                        Double currentValue = Double.parseDouble(item.get("current_value").toString());
                        Map<String, Object> resultItem = new HashMap<>();
                        resultItem.put("value", AdjacentUtils.getAdjacent(adjacentType,
                                preCustomPropertyIdValue.get(entityIdCustomPropertyId), currentValue));
                        resultItem.put("entity_id", entityId);
                        resultItem.put("custom_property_id", customPropertyId);
                        resultItem.put("time", timeByItem);
                        result.add(resultItem);
                        // Update only after computing the result, so each row is compared with the
                        // row before it. The key has no measurement in it, so a property present
                        // in both measurements carries its last value across them.
                        preCustomPropertyIdValue.put(entityIdCustomPropertyId, currentValue);
                    }
                    offset = offset + limit;
                }
            }
            return result;
        } catch (Exception e) {
            logger.error("influxdbStore 查询aggAdjacentByTimeList异常,聚合函数:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}",
                    adjacentType, entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }

    /**
     * Keyword matching is a case-sensitive substring test. Sorting and paging happen in memory
     * after filtering.
     */
    @SDK.MethodService(name = "searchTables", description = "查询数据库表列表")
    public List<Object> searchTables(RecordSet rs, String dbConfigId, String database, String keyWord, Integer limit, Integer offset) throws SQLException {
        if (StringUtils.isBlank(dbConfigId)) {
            throw new AppException("存储数据库配置ID不能为空");
        }

        //查询存储数据配置信息
        List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config", new String[0]).search(Filter.equal("id", dbConfigId), Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(dbConfigMapList)) {
            throw new AppException("未找到相关数据库配置信息");
        }

        InfluxDB influxDB = null;
        // A null or non-positive limit becomes 1000. A null or negative offset becomes 0.
        if (Objects.isNull(limit) || limit <= 0) {
            limit = 1000;
        }
        if (Objects.isNull(offset) || offset <= 0) {
            offset = 0;
        }
        try {
            List<Map<String, Object>> rowList = new ArrayList<>();
            // 获取数据库配置信息
            Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
            // 创建连接
            influxDB = createConnection(dbConfigMap);
            // 查询表列表
            QueryResult results = influxDB.query(new Query("SHOW MEASUREMENTS", database));
            // Only the first statement result and its first series are read.
            QueryResult.Result oneResult = results.getResults().get(0);
            if (oneResult.getSeries() != null && oneResult.getSeries().size() != 0) {
                QueryResult.Series series = oneResult.getSeries().get(0);
                List<String> columns = series.getColumns();
                List<List<Object>> values = series.getValues();
                for (List<Object> value : values) {
                    Map<String, Object> row = new HashMap<>();
                    for (String column : columns) {
                        int index = columns.indexOf(column);
                        Object v = value.get(index);
                        row.put(column, v);
                    }
                    rowList.add(row);
                }
            }


            List<Object> result = new ArrayList<>();
            for (Map<String, Object> row : rowList) {
                String tabName = MapUtils.getString(row, "name");
                if (StringUtils.isNotBlank(keyWord)) {
                    if (tabName.contains(keyWord)) {
                        result.add(tabName);
                    }
                } else {
                    result.add(tabName);
                }
            }

            if (CollectionUtils.isNotEmpty(result)) {
                // String.compareTo orders by UTF-16 code units, so uppercase names sort before
                // lowercase ones.
                result.sort((obj1, obj2) -> {
                    String value1 = (String) obj1;
                    String value2 = (String) obj2;
                    // 升序排列
                    return value1.compareTo(value2);
                });
            }
            // With offset 1000 and limit 1000, this returns sorted names 1001 to 2000.
            return result.stream().skip(offset).limit(limit).collect(Collectors.toList());
        } catch (Exception e) {
            throw new AppException("查询数据库表列表失败，详情：" + e.getMessage(), e);
        } finally {
            // Closing in finally releases the connection on both success and failure. Each call
            // opens its own connection.
            if (!Objects.isNull(influxDB)) {
                influxDB.close();
            }
        }
    }

    /**
     * Unlike searchTables, this result is neither sorted nor paged.
     */
    @SDK.MethodService(name = "getDatabaseNames", description = "查询数据库名称列表")
    public List<Object> getDatabaseNames(RecordSet rs, String dbConfigId, String keyWord) throws SQLException {
        if (StringUtils.isBlank(dbConfigId)) {
            throw new AppException("存储数据库配置ID不能为空");
        }

        //查询存储数据配置信息
        List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config", new String[0]).search(Filter.equal("id", dbConfigId), Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(dbConfigMapList)) {
            throw new AppException("未找到相关数据库配置信息");
        }

        InfluxDB influxDB = null;
        try {
            List<Map<String, Object>> rowList = new ArrayList<>();
            // 获取数据库配置信息
            Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
            // SHOW DATABASES is sent with the configured database as its context.
            String defaultDb = getDbName(dbConfigMap);
            // 创建连接
            influxDB = createConnection(dbConfigMap);
            // 查询数据库列表
            QueryResult results = influxDB.query(new Query("SHOW DATABASES", defaultDb));
            QueryResult.Result oneResult = results.getResults().get(0);
            if (oneResult.getSeries() != null && oneResult.getSeries().size() != 0) {
                QueryResult.Series series = oneResult.getSeries().get(0);
                List<String> columns = series.getColumns();
                List<List<Object>> values = series.getValues();
                for (List<Object> value : values) {
                    Map<String, Object> row = new HashMap<>();
                    for (String column : columns) {
                        int index = columns.indexOf(column);
                        Object v = value.get(index);
                        row.put(column, v);
                    }
                    rowList.add(row);
                }
            }


            List<Object> result = new ArrayList<>();
            for (Map<String, Object> row : rowList) {
                String dbName = row.get("name").toString();
                // The server's own _internal database is never listed.
                if (dbName.equals("_internal")) {
                    continue;
                }
                if (StringUtils.isNotBlank(keyWord)) {
                    if (dbName.contains(keyWord)) {
                        result.add(dbName);
                    }
                } else {
                    result.add(dbName);
                }
            }

            return result;
        } catch (Exception e) {
            throw new AppException("查询数据库名称列表失败，详情：" + e.getMessage(), e);
        } finally {
            if (!Objects.isNull(influxDB)) {
                influxDB.close();
            }
        }
    }

    /**
     * Tag rows and field rows go into one list before toSchema. Only the first series of each
     * query is read.
     */
    @SDK.MethodService(name = "getSchema", description = "查询某表表结构")
    public Map<String, Object> getSchema(RecordSet rs, String dbConfigId, String database, String tableName) throws SQLException {
        if (StringUtils.isBlank(dbConfigId)) {
            throw new AppException("存储数据库配置ID不能为空");
        }
        //查询存储数据配置信息
        List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config", new String[0]).search(Filter.equal("id", dbConfigId), Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(dbConfigMapList)) {
            throw new AppException("未找到相关数据库配置信息");
        }
        InfluxDB influxDB = null;
        try {
            List<Map<String, Object>> rowList = new ArrayList<>();
            // 获取数据库配置信息
            Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
            // 创建连接
            influxDB = createConnection(dbConfigMap);
            // 查询tags表结构
            String tagSQL = String.format("SHOW TAG KEYS FROM %s", quoteIdentifier(tableName));
            QueryResult tagResults = influxDB.query(new Query(tagSQL, database));
            QueryResult.Result tagResult = tagResults.getResults().get(0);
            if (tagResult.getSeries() != null && tagResult.getSeries().size() != 0) {
                QueryResult.Series series = tagResult.getSeries().get(0);
                List<String> columns = series.getColumns();
                List<List<Object>> values = series.getValues();
                for (List<Object> value : values) {
                    Map<String, Object> row = new HashMap<>();
                    for (String column : columns) {
                        int index = columns.indexOf(column);
                        Object v = value.get(index);
                        row.put(column, v);
                        // Tag values in InfluxDB are always strings, so every tag row gets the
                        // same type. Field rows carry the type reported by SHOW FIELD KEYS.
                        row.put("tagType", "string");
                    }
                    rowList.add(row);
                }
            }

            // 查询field表结构
            String fieldSQL = String.format("SHOW FIELD KEYS FROM %s", quoteIdentifier(tableName));
            QueryResult fieldResults = influxDB.query(new Query(fieldSQL, database));
            QueryResult.Result fieldResult = fieldResults.getResults().get(0);
            if (fieldResult.getSeries() != null && fieldResult.getSeries().size() != 0) {
                QueryResult.Series series = fieldResult.getSeries().get(0);
                List<String> columns = series.getColumns();
                List<List<Object>> values = series.getValues();
                for (List<Object> value : values) {
                    Map<String, Object> row = new HashMap<>();
                    for (String column : columns) {
                        int index = columns.indexOf(column);
                        Object v = value.get(index);
                        row.put(column, v);
                    }
                    rowList.add(row);
                }
            }

            Map<String, Object> result = new HashMap<>();
            // 处理schema的数据
            result.put("data", toSchema(rowList));
            result.put("fields", getSchemaFieldsMap());
            result.put("columns", getSchemaColumnsMap());
            return result;
        } catch (Exception e) {
            throw new AppException("查询某表表结构失败，详情：" + e.getMessage(), e);
        } finally {
            if (!Objects.isNull(influxDB)) {
                influxDB.close();
            }
        }
    }


    /**
     * Backslashes are escaped before quotes, otherwise the backslash added for a quote would be
     * doubled. For example a"b becomes "a\"b". A null name becomes "", an empty identifier.
     */
    private String quoteIdentifier(String identifier) {
        String value = identifier == null ? "" : identifier;
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private InfluxDB createConnection(Map<String, Object> dbConfigMap) {
        try {
            String connectType = MapUtils.getString(dbConfigMap, "connect_type");
            String username = MapUtils.getString(dbConfigMap, "username");
            String password = MapUtils.getString(dbConfigMap, "password");
            String connectUrl = null;

            // 兼容ip:端口形式和http地址形式
            if ("ip".equals(connectType)) {
                String ip = MapUtils.getString(dbConfigMap, "ip");
                int port = MapUtils.getIntValue(dbConfigMap, "port");
                connectUrl = String.format("http://%s:%d", ip, port);
            } else if ("http".equals(connectType) || StringUtils.isBlank(connectType)) {
                String url = MapUtils.getString(dbConfigMap, "url");
                //预处理url,去除最后的数据库关键字后面的内容
                String dbName = DbUtils.getDbNameFromInfluxdbHttpUrl(url);
                if (StringUtils.isNotBlank(dbName)) {
                    connectUrl = url.split(dbName)[0];
                }else{
                    connectUrl = url;
                }
            } else {
                throw new AppException("不支持的connectType：" + connectType);
            }

            InfluxDB influxDB = null;
            // A blank username connects without credentials and ignores the password.
            if (StringUtils.isBlank(username)) {
                influxDB = InfluxDBFactory.connect(connectUrl, CLIENT);
            } else {
                influxDB = InfluxDBFactory.connect(connectUrl, username, password, CLIENT);
            }
            return influxDB;
        } catch (Exception e) {
            throw new AppException("获取InfluxDB数据库连接发生异常",e);
        }
    }

    /**
     * A null ResultSet gives an empty list rather than an exception.
     */
    private List<Map<String, Object>> processResult(ResultSet resultSet) throws SQLException {
        if (Objects.isNull(resultSet)) {
            return new LinkedList<>();
        } else {
            List<Map<String, Object>> resultList = new ArrayList<>();
            while (resultSet.next()) {
                Map<String, Object> rowMap = createRowMap(resultSet);
                resultList.add(rowMap);
            }

            return resultList;
        }
    }

    private Map<String, Object> createRowMap(ResultSet resultSet) throws SQLException {
        ResultSetMetaData meta = resultSet.getMetaData();
        Map<String, Object> rowMap = new HashMap<>();
        // JDBC columns are 1-based. Rows are keyed by column label, so a repeated label keeps only
        // its last value.
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            String colLabel = meta.getColumnLabel(i);
            Object value = resultSet.getObject(i);
            rowMap.put(colLabel, value);
        }
        return rowMap;
    }

}
