package com.lanrilor.iiot.apps.store.model;
import com.lanrilor.iiot.apps.store.common.AdjacentType;
import com.lanrilor.iiot.apps.store.common.AdjacentUtils;
import com.lanrilor.iiot.apps.store.common.DateUtil;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * influxDB数据库
 */
@SDK.Model(name = "iiot_influxdb", parent = "time_series_store", type = SDK.Model.ModelType.Data, displayName = "InfluxDB数据库存储操作")
public class InfluxDBStore extends Model {
    private static final Logger logger = LoggerFactory.getLogger(InfluxDBStore.class);
    static String dbName = null;

    /**
     * 汇总聚合搜索
     */
    private void installAggregationResult(List<Map<String, Object>> groupResult, List<Map<String, Object>> result, Long startTime) {
        if (Objects.isNull(groupResult) || groupResult.isEmpty()) {
            return;
        }
        for (Map<String, Object> groupMap : groupResult) {
            List<Map<String, Object>> values = (List<Map<String, Object>>) groupMap.get("values");
            if (values == null || values.size() == 0) {
                continue;
            }
            Map tagMap = (Map<String, Object>) groupMap.get("tags");
            for (Map<String, Object> valueItem : values) {
                Map<String, Object> tempMap = new HashMap<>();
                tempMap.putAll(valueItem);
                // 时间改为搜索时的开始时间，tag里面包含entity_id和custom_property_id
                tempMap.putAll(tagMap);
                tempMap.put("time", startTime);
                result.add(tempMap);
            }
        }
    }

    /**
     * min方法、支持int,double
     */
    @SDK.MethodService(description = "min最小值")
    public List<Map<String, Object>> min(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        try {
            for (String measurement : measurements) {
                String sql = getAggregationSql(dbName, "", measurement, "min", "current_value", entityIds, customPropertyIds, startTime, endTime);
                List<Map<String, Object>> groupResult = queryGroupBy(sql);
                installAggregationResult(groupResult, result, startTime);

            }
            return result;
        } catch (Exception e) {
            logger.error("influxdbStore 查询min异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}", rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }

    /**
     * avg方法、支持int,double
     */
    @SDK.MethodService(description = "avg平均值")
    public List<Map<String, Object>> avg(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        try {
            for (String measurement : measurements) {
                String sql = getAggregationSql(dbName, "", measurement, "mean", "current_value", entityIds, customPropertyIds, startTime, endTime);
                List<Map<String, Object>> groupResult = queryGroupBy(sql);
                installAggregationResult(groupResult, result, startTime);

            }
            return result;
        } catch (Exception e) {
            logger.error("influxdbStore 查询avg异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}", rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }

    /**
     * sum方法、支持int,double
     */
    @SDK.MethodService(description = "sum求和值")
    public List<Map<String, Object>> sum(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        try {
            for (String measurement : measurements) {
                String sql = getAggregationSql(dbName, "", measurement, "sum", "current_value", entityIds, customPropertyIds, startTime, endTime);
                List<Map<String, Object>> groupResult = queryGroupBy(sql);
                installAggregationResult(groupResult, result, startTime);

            }
            return result;
        } catch (Exception e) {
            logger.error("influxdbStore 查询sum异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}", rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }

    /**
     * first方法、支持int,double,string,bool
     */
    @SDK.MethodService(description = "first第一条值")
    public List<Map<String, Object>> first(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_string");
        measurements.add("device_tag_value_boolean");
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        try {
            for (String measurement : measurements) {
                String sql = getAggregationSql(dbName, "", measurement, "first", "current_value", entityIds, customPropertyIds, startTime, endTime);
                List<Map<String, Object>> groupResult = queryGroupBy(sql);
                installAggregationResult(groupResult, result, startTime);
            }
            return result;
        } catch (Exception e) {
            logger.error("influxdbStore 查询first异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}", rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }

    @SDK.MethodService(description = "middle中位数")
    public List<Map<String, Object>> middle(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        try {
            List<Map<String, Object>> result = new ArrayList<>();
            Set<String> measurements = new HashSet<>();
            measurements.add("device_tag_value_int");
            measurements.add("device_tag_value_double");
            for (String measurement : measurements) {
                String sql = getAggregationSql(dbName, "", measurement, "median", "current_value", entityIds, customPropertyIds, startTime, endTime);
                List<Map<String, Object>> groupResult = queryGroupBy(sql);
                installAggregationResult(groupResult, result, startTime);
            }
            return result;
        } catch (Exception e) {
            logger.error("influxdbStore 查询middle异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}", rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }

    /**
     * last方法、支持int,double,string,bool
     */
    @SDK.MethodService(description = "last最后一条值")
    public List<Map<String, Object>> last(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_string");
        measurements.add("device_tag_value_boolean");
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        try {
            for (String measurement : measurements) {
                String sql = getAggregationSql(dbName, "", measurement, "last", "current_value", entityIds, customPropertyIds, startTime, endTime);
                List<Map<String, Object>> groupResult = queryGroupBy(sql);
                installAggregationResult(groupResult, result, startTime);
            }
            return result;
        } catch (Exception e) {
            logger.error("influxdbStore 查询last异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}", rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }

    /**
     * count方法
     */
    @SDK.MethodService(description = "count计数值")
    public List<Map<String, Object>> count(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return countByMeasurement(rs, entityIds, customPropertyIds, startTime, endTime, null);
    }

    /**
     * discount方法、支持int,double,string,bool
     */
    @SDK.MethodService(description = "discount去重计数值")
    public List<Map<String, Object>> discount(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        try {
            List<Map<String, Object>> result = new ArrayList<>();
            Set<String> measurements = new HashSet<>();
            measurements.add("device_tag_value_int");
            measurements.add("device_tag_value_double");
            measurements.add("device_tag_value_string");
            measurements.add("device_tag_value_boolean");
            for (String measurement : measurements) {
                String sql = getAggregationSql(dbName, "", measurement, "discount", "current_value", entityIds, customPropertyIds, startTime, endTime);
                List<Map<String, Object>> groupResult = queryGroupBy(sql);
                installAggregationResult(groupResult, result, startTime);
            }
            return result;
        } catch (Exception e) {
            logger.error("influxdbStore 查询discount异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}", rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }

    @SDK.MethodService(description = "去重值")
    public List<Map<String, Object>> distinct(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_string");
        measurements.add("device_tag_value_boolean");
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        try {
            for (String measurement : measurements) {
                String sql = getAggregationSql(dbName, "", measurement, "distinct", "current_value", entityIds, customPropertyIds, startTime, endTime);
                List<Map<String, Object>> groupResult = queryGroupBy(sql);
                installAggregationResult(groupResult, result, startTime);
            }
            return result;
        } catch (Exception e) {
            logger.error("influxdbStore 查询distinct异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}", rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }

    /**
     * state方法
     */
    @SDK.MethodService(description = "state状态聚合值")
    public List<Map<String, Object>> state(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return aggStateByCondition(rs, entityIds, customPropertyIds, startTime, endTime, null);
    }

    /**
     * spread方法、int,double
     */
    @SDK.MethodService(description = "spread极差值")
    public List<Map<String, Object>> spread(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        try {
            for (String measurement : measurements) {
                String sql = getAggregationSql(dbName, "", measurement, "spread", "current_value", entityIds, customPropertyIds, startTime, endTime);
                List<Map<String, Object>> groupResult = queryGroupBy(sql);
                installAggregationResult(groupResult, result, startTime);
            }
            return result;
        } catch (Exception e) {
            logger.error("influxdbStore 查询spread异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}", rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }

    @SDK.MethodService(description = "相邻和")
    public List<Map<String, Object>> adjacentSum(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return adjacentData(rs, AdjacentType.ADJACENT_SUM, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "相邻差")
    public List<Map<String, Object>> adjacentDiff(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return adjacentData(rs, AdjacentType.ADJACENT_DIFF, entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * 相邻乘积
     */
    @SDK.MethodService(description = "相邻和")
    public List<Map<String, Object>> adjacentMulti(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return adjacentData(rs, AdjacentType.ADJACENT_MULTI, entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * 相邻差变化率
     */
    @SDK.MethodService(description = "相邻和")
    public List<Map<String, Object>> adjacentDiffRate(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return adjacentData(rs, AdjacentType.ADJACENT_DIFF_RATE, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "查询历史工况，分页查询")
    public List<Map<String, Object>> searchDataPage(RecordSet rs, String measurement, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime, Integer limit, Integer offset) {
        List<String> finalCustomPropertyIds = new ArrayList<>();
        for (String entityId : entityIds) {
            for (String customPropertyId : customPropertyIds) {
                String finalCustomPropertyId = entityId + "_" + customPropertyId;
                finalCustomPropertyIds.add(finalCustomPropertyId);
            }
        }
        String sql = getQuerySql(measurement, finalCustomPropertyIds, startTime, endTime, limit, offset);
        List<Map<String, Object>> queryList = query(rs, sql);
        if (queryList == null || queryList.size() == 0) {
            return new ArrayList<>();
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> item : queryList) {
            String customPropertyId = (String) item.get("custom_property_id");
            Map<String, Object> resultItem = new HashMap<>();
            resultItem.put("current_value", item.get("current_value"));
            int customPropertyIdIndex = customPropertyId.indexOf("_");
            resultItem.put("entity_id", customPropertyId.substring(0, customPropertyIdIndex));
            resultItem.put("custom_property_id", customPropertyId.substring(customPropertyIdIndex + 1));
            resultItem.put("time", DateUtil.utcStrToMillis(item.get("time").toString()));
            result.add(resultItem);
        }
        return result;
    }

    @SDK.MethodService(description = "相邻和、差、积、变化率，分页查询")
    public List<String> getAdjacentMeasurements(RecordSet rs) {
        List<String> measurements = new ArrayList<>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        return measurements;
    }

    private List<Map<String, Object>> adjacentData(RecordSet rs, AdjacentType adjacentType, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        try {
            List<String> finalCustomPropertyIds = new ArrayList<>();
            for (String entityId : entityIds) {
                for (String customPropertyId : customPropertyIds) {
                    String finalCustomPropertyId = entityId + "_" + customPropertyId;
                    finalCustomPropertyIds.add(finalCustomPropertyId);
                }
            }
            Set<String> measurements = new HashSet<>();
            measurements.add("device_tag_value_int");
            measurements.add("device_tag_value_double");
            // 单独获取开始时间的前一个值
            Map<String, Double> preCustomPropertyIdValue = getInitLastData(rs, entityIds, customPropertyIds, startTime);
            List<Map<String, Object>> result = new ArrayList<>();
            for (String measurement : measurements) {
                Integer limit = 5000;
                Integer offset = 0;
                Boolean hasNext = true;
                while (hasNext) {
                    String sql = getQuerySql(measurement, finalCustomPropertyIds, startTime, endTime, limit, offset);
                    List<Map<String, Object>> queryList = query(rs, sql);
                    if (queryList == null) {
                        queryList = new ArrayList<>();
                    }
                    if (queryList.size() < limit) {
                        hasNext = false;
                    }
                    for (Map<String, Object> item : queryList) {
                        String customPropertyId = (String) item.get("custom_property_id");
                        Double currentValue = Double.parseDouble(item.get("current_value").toString());
                        Map<String, Object> resultItem = new HashMap<>();
                        resultItem.put("value", AdjacentUtils.getAdjacent(adjacentType, preCustomPropertyIdValue.get(customPropertyId), currentValue));
                        int customPropertyIdIndex = customPropertyId.indexOf("_");
                        resultItem.put("entity_id", customPropertyId.substring(0, customPropertyIdIndex));
                        resultItem.put("custom_property_id", customPropertyId.substring(customPropertyIdIndex + 1));
                        resultItem.put("time", DateUtil.utcStrToMillis(item.get("time").toString()));
                        result.add(resultItem);
                        // 缓存当前的值到preValue中方便后面的属性调用
                        preCustomPropertyIdValue.put(customPropertyId, currentValue);
                    }
                    offset += limit;
                }
            }
            return result;
        } catch (Exception e) {
            logger.error("influxdbStore 查询{}异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}", adjacentType.getFunctionName(), rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }

    /**
     * 获取指定时间、物实体下的属性的last值，只查最近一个月
     */
    @SDK.MethodService(description = "获取指定时间、物实体下的属性的last值，只查最近一个月")
    public Map getInitLastData(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime) {
        Map<String, Double> preCustomPropertyIdValue = new HashMap<>();
        Long beforeOneMonth = startTime - 2592000000L;
        List<Map<String, Object>> lastData = last(rs, entityIds, customPropertyIds, beforeOneMonth, startTime);
        if (lastData != null) {
            for (Map<String, Object> dataItem : lastData) {
                if (dataItem.get("value") == null) {
                    continue;
                }
                String finalCustomPropertyId = dataItem.get("entity_id") + "_" + dataItem.get("custom_property_id");
                Double value = Double.parseDouble(dataItem.get("value").toString());
                preCustomPropertyIdValue.put(finalCustomPropertyId, value);
            }
        }
        return preCustomPropertyIdValue;
    }
}
