package com.lanrilor.iiot.apps.store.model;
import com.lanrilor.iiot.apps.store.utils.DbUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.influxdb.InfluxDB;
import org.influxdb.dto.Query;
import org.influxdb.dto.QueryResult;

@SDK.Model(name = "iiot_influxdb", parent = "time_series_store", type = SDK.Model.ModelType.Data, displayName = "InfluxDB数据库存储操作")
public class InfluxDBStore extends Model {

    static String dbName = null;

    private List<Map<String, Object>> toSchema(List<Map<String, Object>> rowList) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> row : rowList) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<String, Object> entry : row.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if ("tagKey".equals(key) || "fieldKey".equals(key)) {
                    map.put("COLUMN_NAME", value);
                }
                if ("tagType".equals(key) || "fieldType".equals(key)) {
                    map.put("DATA_TYPE", value);
                }
            }
            map.put("IS_NULLABLE", "");
            map.put("CHARACTER_MAXIMUM_LENGTH", "");
            map.put("COLUMN_KEY", "");
            map.put("COLUMN_COMMENT", "");
            result.add(map);
        }
        return result;
    }

    private List<Map<String, Object>> getSchemaColumnsMap() {
        Map<String, Object> columnMap = getColumns();
        List<Map<String, Object>> columnsMapList = new ArrayList<>();
        for (Map.Entry<String, Object> column : columnMap.entrySet()) {
            Map<String, Object> map = new HashMap<>();
            map.put("displayName", column.getValue());
            map.put("name", column.getKey());
            map.put("custom", "true");
            map.put("minWidth", "120");
            columnsMapList.add(map);
        }
        return columnsMapList;
    }

    private Map<String, Object> getSchemaFieldsMap() {
        Map<String, Object> result = new HashMap<>();
        String appName = "iiot_influxdb";
        Map<String, Object> columnMap = getColumns();
        for (Map.Entry<String, Object> column : columnMap.entrySet()) {
            Map<String, Object> propertyMap = new HashMap<>();
            propertyMap.put("appName", appName);
            propertyMap.put("attrs", new HashMap<String, Object>());
            propertyMap.put("dataType", "String");
            propertyMap.put("display", true);
            propertyMap.put("displayName", column.getValue());
            propertyMap.put("id", String.format("%s.%s@Property", appName, column.getKey()));
            propertyMap.put("maxValue", 240);
            propertyMap.put("metaType", "Property");
            propertyMap.put("modelName", "iiot_data_query");
            propertyMap.put("modelType", "iiot_data_query");
            propertyMap.put("name", column.getKey());
            propertyMap.put("readonly", false);
            propertyMap.put("required", false);
            result.put(column.getKey(), propertyMap);
        }
        return result;
    }

    private static Map<String, Object> getColumns() {
        Map<String, Object> columnMap = new LinkedHashMap<>();
        columnMap.put("COLUMN_NAME", "字段名称");
        columnMap.put("COLUMN_COMMENT","字段描述");
        columnMap.put("DATA_TYPE", "字段类型");
        columnMap.put("CHARACTER_MAXIMUM_LENGTH", "字段长度");
        columnMap.put("IS_NULLABLE","是否可为空");
        columnMap.put("COLUMN_KEY","是否主键");
        return columnMap;
    }

    @SDK.MethodService(name = "preview", description = "预览某表数据")
    public List<Map<String, Object>> preview(RecordSet rs, String dbConfigId,
                                   String database, String tableName, int limit, int offset) throws SQLException {
        if (StringUtils.isBlank(dbConfigId)) {
            throw new AppException("存储数据库配置ID不能为空");
        }
        List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config").search(
                Filter.equal("id", dbConfigId),
                Collections.singletonList("*"),
                1, 0, "");
        if (CollectionUtils.isEmpty(dbConfigMapList)) {
            throw new AppException("未找到相关数据库配置信息");
        }
        InfluxDB influxDB = null;
        try {
            List<Map<String, Object>> rowList = new ArrayList<>();
            Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
            influxDB = createConnection(dbConfigMap);
            String previewSQL = String.format("SELECT * FROM %s.%s.%s LIMIT %d OFFSET %d",
                    quoteIdentifier(database), quoteIdentifier("autogen"), quoteIdentifier(tableName), limit, offset);
            QueryResult results = influxDB.query(new Query(previewSQL, database));
            QueryResult.Result oneResult = results.getResults().get(0);
            if (oneResult.getSeries() == null || oneResult.getSeries().size() == 0) {
            } else {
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
            return rowList;
        } catch (Exception e) {
            throw new AppException("预览某表数据失败，详情：" + e.getMessage(), e);
        } finally {
            if (!Objects.isNull(influxDB)) {
                influxDB.close();
            }
        }
    }

    @SDK.MethodService(name = "previewCount", description = "预览某表数据总数")
    public Long previewCount(RecordSet rs, String dbConfigId,
                                   String database, String tableName) throws SQLException {
        if (StringUtils.isBlank(dbConfigId)) {
            throw new AppException("存储数据库配置ID不能为空");
        }
        List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config").search(
                Filter.equal("id", dbConfigId),
                Collections.singletonList("*"),
                1, 0, "");
        if (CollectionUtils.isEmpty(dbConfigMapList)) {
            throw new AppException("未找到相关数据库配置信息");
        }
        InfluxDB influxDB = null;
        try {
            List<Map<String, Object>> rowList = new ArrayList<>();
            Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
            influxDB = createConnection(dbConfigMap);
            String previewSQL = String.format("SELECT count(*) FROM %s.%s.%s",
                    quoteIdentifier(database), quoteIdentifier("autogen"), quoteIdentifier(tableName));
            QueryResult results = influxDB.query(new Query(previewSQL, database));
            QueryResult.Result oneResult = results.getResults().get(0);
            if (oneResult.getSeries() == null || oneResult.getSeries().size() == 0) {
            } else {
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
            // The count column is the first one that is not the time column
            String countKey = null;
            if (CollectionUtils.isNotEmpty(rowList)) {
                Set<String> keys = rowList.get(0).keySet();
                countKey = keys.stream()
                        .filter(key -> !"time".equals(key))
                        .findFirst()
                        .orElse(null);
            }
            return StringUtils.isNotBlank(countKey) ?
                    MapUtils.getLongValue(rowList.get(0), countKey, 0L) : 0L;
        } catch (Exception e) {
            throw new AppException("预览某表数据总数失败，详情：" + e.getMessage(), e);
        } finally {
            if (!Objects.isNull(influxDB)) {
                influxDB.close();
            }
        }
    }

    @SDK.MethodService(name = "customQuery", description = "自定义SQL查询数据")
    public List<Map<String, Object>> customQuery(RecordSet rs, String dbConfigId,
                                                 String database, String sql, Integer limit, Integer offset) throws SQLException {
        if (StringUtils.isBlank(dbConfigId)) {
            throw new AppException("存储数据库配置ID不能为空");
        }
        List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config").search(
                Filter.equal("id", dbConfigId),
                Collections.singletonList("*"),
                1, 0, "");
        if (CollectionUtils.isEmpty(dbConfigMapList)) {
            throw new AppException("未找到相关数据库配置信息");
        }
        if (StringUtils.isBlank(sql)) {
            throw new AppException("查询SQL不能为空");
        }
        if (Objects.isNull(limit) || limit <= 0) {
            limit = 1000;
        }
        if (Objects.isNull(offset) || offset <= 0) {
            offset = 0;
        }
        InfluxDB influxDB = null;
        try {
            sql = sql.replaceAll(";", "");
            List<Map<String, Object>> rowList = new ArrayList<>();
            Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
            influxDB = createConnection(dbConfigMap);
            // Append paging only when the query does not already define it
            Pattern pattern = Pattern.compile("\\b(limit|offset)\\b", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(sql);
            if (!matcher.find()) {
                sql += String.format(" LIMIT %d OFFSET %d", limit, offset);
            }
            QueryResult results = influxDB.query(new Query(sql, database));
            QueryResult.Result oneResult = results.getResults().get(0);
            if (oneResult.getSeries() == null || oneResult.getSeries().size() == 0) {
            } else {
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
            return rowList;
        } catch (Exception e) {
            throw new AppException("自定义SQL查询数据失败，详情：" + e.getMessage(), e);
        } finally {
            if (!Objects.isNull(influxDB)) {
                influxDB.close();
            }
        }
    }

    @SDK.MethodService(name = "customQueryCount", description = "自定义SQL查询数据总数")
    public Long customQueryCount(RecordSet rs, String dbConfigId,
                                                 String database, String sql) throws SQLException {
        if (StringUtils.isBlank(dbConfigId)) {
            throw new AppException("存储数据库配置ID不能为空");
        }
        List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config").search(
                Filter.equal("id", dbConfigId),
                Collections.singletonList("*"),
                1, 0, "");
        if (CollectionUtils.isEmpty(dbConfigMapList)) {
            throw new AppException("未找到相关数据库配置信息");
        }
        if (StringUtils.isBlank(sql)) {
            throw new AppException("查询SQL不能为空");
        }
        InfluxDB influxDB = null;
        try {
            sql = sql.replaceAll(";", "");
            List<Map<String, Object>> rowList = new ArrayList<>();
            Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
            influxDB = createConnection(dbConfigMap);
            String countSQL = String.format("SELECT count(*) FROM (%s)", sql);
            QueryResult results = influxDB.query(new Query(countSQL, database));
            QueryResult.Result oneResult = results.getResults().get(0);
            if (oneResult.getSeries() == null || oneResult.getSeries().size() == 0) {
            } else {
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
            String countKey = null;
            if (CollectionUtils.isNotEmpty(rowList)) {
                Set<String> keys = rowList.get(0).keySet();
                countKey = keys.stream()
                        .filter(key -> !"time".equals(key))
                        .findFirst()
                        .orElse(null);
            }
            return StringUtils.isNotBlank(countKey) ?
                    MapUtils.getLongValue(rowList.get(0), countKey, 0L) : 0L;
        } catch (Exception e) {
            throw new AppException("自定义SQL查询数据总数失败，详情：" + e.getMessage(), e);
        } finally {
            if (!Objects.isNull(influxDB)) {
                influxDB.close();
            }
        }
    }

    @SDK.MethodService(name = "exportToExcel", description = "自定义SQL查询数据Excel导出")
    public void exportToExcel(RecordSet rs, String dbConfigId,
                         String database, String sql, String requestId) throws SQLException {
        Integer max_limit = 200000;
        List<Map<String, Object>> queryMapList = customQuery(rs, dbConfigId, database, sql, max_limit + 1, 0);
        if (CollectionUtils.isEmpty(queryMapList)) {
            throw new AppException("未查询到相关数据");
        }
        if (queryMapList.size() > max_limit) {
            RecordSet redisRs = rs.getMeta().get("redis_utils");
            String key = String.format("iiot:tempmsg:exportToExcel:%s", requestId);
            String msg = "当前连接数据库类型，仅支持导出最新的20万条数据";
            redisRs.call("setString", new Object[]{key, msg, 120L});
            queryMapList = queryMapList.stream().limit(max_limit).collect(Collectors.toList());
        }
        Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<>();
        exportDatas.put("结果", queryMapList);
        rs.getMeta().get("iiot_importexportexcel").call("fileExport", new Object[]{exportDatas,
                System.currentTimeMillis() + ".xlsx"});
    }

    public String getDatabase(RecordSet rs) {
        return dbName;
    }

    private static String quoteIdentifier(String identifier) {
        String value = String.valueOf(identifier);
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private String getDbName (Map<String, Object> dbConfigMap) {
        String connectType = MapUtils.getString(dbConfigMap, "connect_type");
        if ("ip".equals(connectType) || StringUtils.isBlank(connectType)) {
            return MapUtils.getString(dbConfigMap, "database");
        }
        if ("http".equals(connectType)) {
            String url = MapUtils.getString(dbConfigMap, "url");
            return DbUtils.getDbNameFromInfluxdbHttpUrl(url);
        }
        throw new AppException("不支持的connectType：" + connectType);
    }

}
