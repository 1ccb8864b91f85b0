package com.lanrilor.iiot.apps.store.model;

import com.lanrilor.iiot.apps.store.common.AdjacentType;
import com.lanrilor.iiot.apps.store.common.FilterUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_influxdb", parent = "time_series_store", type = SDK.Model.ModelType.Data, displayName = "InfluxDB数据库存储操作")
public class InfluxDBStore extends Model {
    private static final Logger logger = LoggerFactory.getLogger(InfluxDBStore.class);
    /**
     * This is shared by every instance and is read as is when a query is built, so it must be set
     * first or the measurement prefix becomes the text "null".
     */
    static String dbName = null;

    /**
     *  未聚合的原始数据查询语句
     */
    private String getQuerySql(String measurement, List<String> finalCustomPropertyIds, Long startTime, Long endTime, Integer limit, Integer offset) {
        String database = dbName;
        // The measurement is fully qualified as database.retentionPolicy.measurement, and the
        // retention policy is always autogen.
        String retentionPolicy = "autogen";
        String finalMeasurement = String.format("%s.%s.%s", database, retentionPolicy, measurement);
        // Each id becomes an anchored, escaped alternative, so only exact ids match; for example
        // ["t1", "a.b"] gives ^t1$|^a\.b$.
        String customPropertyIdsCondition = finalCustomPropertyIds.stream()
                .map(customPropertyId -> "^"+escapeRegex(customPropertyId)+"$")
                .collect(Collectors.joining("|"));
        // The time range is half-open: samples at startTime are included and samples at endTime
        // are not.
        String whereSql = String.format("where custom_property_id=~/%s/ and time >= %sms and time < %sms",
                customPropertyIdsCondition, startTime, endTime);       // 时间参数为ms
        // LIMIT and OFFSET are always emitted, so limit and offset are formatted into the query
        // even when null.
        String limitStr = String.format(" LIMIT %s OFFSET %s", limit, offset);
        String orderBy = "order by time  ";
        // For measurement m, ids [t1], range 1000 to 2000, limit 100 and offset 0, this yields
        // roughly: SELECT custom_property_id,current_value FROM db.autogen.m where
        // custom_property_id=~/^t1$/ and time >= 1000ms and time < 2000ms order by time LIMIT 100
        // OFFSET 0.
        return String.format("SELECT custom_property_id,current_value FROM %s %s %s %s", finalMeasurement, whereSql, orderBy, limitStr);
    }

    /**
     * Escapes regex metacharacters and '/', because the pattern is written between slashes in the
     * query. A null value is read through String.valueOf and becomes the text "null".
     */
    private static String escapeRegex(String value) {
        StringBuilder sb = new StringBuilder();
        for (char c : String.valueOf(value).toCharArray()) {
            if ("\\.+*?()|[]{}^$/".indexOf(c) >= 0) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * These wrappers pass the aggregate name straight through. avg is sent as mean and middle as
     * median, while the rest keep their own names.
     */
    @SDK.MethodService(description = "maxByTime按时间间隔最大值")
    public List<Map<String, Object>> maxByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Integer interval, Long startTime, Long endTime) {
        return aggregationByTime(rs, "max", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "minByTime按时间间隔最小值")
    public List<Map<String, Object>> minByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Integer interval, Long startTime, Long endTime) {
        return aggregationByTime(rs, "min", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "sumByTime按时间间隔求和值")
    public List<Map<String, Object>> sumByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Integer interval, Long startTime, Long endTime) {
        return aggregationByTime(rs, "sum", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "avgByTime按时间间隔求和值")
    public List<Map<String, Object>> avgByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Integer interval, Long startTime, Long endTime) {
        return aggregationByTime(rs, "mean", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "firstByTime按时间间隔第一条值")
    public List<Map<String, Object>> firstByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Integer interval, Long startTime, Long endTime) {
        return aggregationByTime(rs, "first", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "middleByTime按时间间隔中位数")
    public List<Map<String, Object>> middleByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Integer interval, Long startTime, Long endTime) {
        return aggregationByTime(rs, "median", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "lastByTime按时间间隔最后一条值")
    public List<Map<String, Object>> lastByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Integer interval, Long startTime, Long endTime) {
        return aggregationByTime(rs, "last", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "countByTime按时间间隔计数值")
    public List<Map<String, Object>> countByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Integer interval, Long startTime, Long endTime) {
        return aggregationByTime(rs, "count", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "spreadByTime按时间间隔极差值")
    public List<Map<String, Object>> spreadByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Integer interval, Long startTime, Long endTime) {
        return aggregationByTime(rs, "spread", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "discountByTime按时间间隔去重计数值")
    public List<Map<String, Object>> discountByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Integer interval, Long startTime, Long endTime) {
        return aggregationByTime(rs, "discount", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * Builds the time spans in which the filter condition holds. It returns an empty list when the
     * condition is blank, when the property reads fail, or when no property data is found. Spans
     * still open at the end are closed at endTime.
     */
    @SDK.MethodService(description = "searchTimeList查询条件滤波范围")
    public List<Map<String, Object>> searchTimeList(RecordSet rs, List<String> entityIds, String condition, Long startTime, Long endTime) {
        List<Map<String, Object>> result = new ArrayList<>();
        if (StringUtils.isBlank(condition)){
            return result;
        }
        // Only the fields named in the condition are read.
        Filter filter = Filter.parse(condition);
        List<String> propertyIds = FilterUtils.getAllConditionFields(filter);
        List<Map<String, Object>> propertyStateList = new ArrayList<>();
        try {
            //开始时间规制0时刻，为了获取startTime之前的最后一条数据
            List<Map<String, Object>> lastPropertyData = (List<Map<String, Object>>) rs.call("last", new Object[]{entityIds, propertyIds, 0L, startTime});
            if (lastPropertyData != null && lastPropertyData.size() > 0) {
                for (Map<String, Object> propertyItem : lastPropertyData) {
                    // Stamped one millisecond before the window so it sorts ahead of every
                    // in-range sample; for example, startTime 1000 gives 999.
                    propertyItem.put("time",startTime-1);
                }
                propertyStateList.addAll(lastPropertyData);
            }
            List<Map<String, Object>>  statePropertyData = (List<Map<String, Object>>) rs.call("state", new Object[]{entityIds, propertyIds, startTime, endTime});
            if (statePropertyData != null && statePropertyData.size() > 0) {
                for (Map<String, Object> propertyItem : statePropertyData) {
                    Object time = propertyItem.get("time");
                    propertyItem.put("time",time);
                }
                propertyStateList.addAll(statePropertyData);
            }
        }catch (Exception e){
            logger.error("条件滤波异常, 实体id:{}, 条件：{}, 开始时间:{}, 结束时间:{}",entityIds, condition, startTime, endTime);
            return new ArrayList<>();
        }

        if(propertyStateList.size() == 0) {
            return new ArrayList<>();
        }
        List<Map<String, Object>> timeList = (List<Map<String, Object>>) rs.getMeta().get("iiot_poland", new String[]{}).call("parsePolandList", new Object[]{condition, propertyStateList, endTime});
        if(timeList.size() > 0 ){
            for (Map<String, Object> timeItem : timeList) {
                // A span with a start but no end is still open at the end of the window, so it is
                // closed at endTime.
                if(timeItem.get("start_time")!=null && timeItem.get("end_time")==null) {
                    timeItem.put("end_time",endTime);
                }
            }
        }
        return timeList;
    }

    /**
     * The condition-filtered variants use a separate set of names: avg stays avg here, not mean,
     * and middle maps to median as before.
     */
    @SDK.MethodService(description = "maxByTimeList查询条件滤波最大值")
    public List<Map<String, Object>> maxByTimeList(RecordSet rs,List<String> entityIds,  List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> timeList) {
        return aggByTimeList(rs, "max", entityIds, customPropertyIds, startTime, endTime, timeList);
    }

    @SDK.MethodService(description = "minByTimeList查询条件滤波最小值")
    public List<Map<String, Object>> minByTimeList(RecordSet rs,List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> timeList) {
        return aggByTimeList(rs, "min", entityIds, customPropertyIds, startTime, endTime, timeList);
    }

    @SDK.MethodService(description = "sumByTimeList查询条件滤波求和值")
    public List<Map<String, Object>> sumByTimeList(RecordSet rs,List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> timeList) {
        return aggByTimeList(rs, "sum", entityIds, customPropertyIds, startTime, endTime, timeList);
    }

    @SDK.MethodService(description = "avgByTimeList查询条件滤波平均值")
    public List<Map<String, Object>> avgByTimeList(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> timeList) {
        return aggByTimeList(rs, "avg", entityIds, customPropertyIds, startTime, endTime, timeList);
    }

    @SDK.MethodService(description = "firstByTimeList查询条件滤波首条值")
    public List<Map<String, Object>> firstByTimeList(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> timeList) {
        return aggByTimeList(rs, "first", entityIds, customPropertyIds, startTime, endTime, timeList);
    }

    @SDK.MethodService(description = "lastByTimeList查询条件滤波最后一条值")
    public List<Map<String, Object>> lastByTimeList(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> timeList) {
        return aggByTimeList(rs, "last", entityIds, customPropertyIds, startTime, endTime, timeList);
    }

    @SDK.MethodService(description = "spreadByTimeList查询条件滤波极差值")
    public List<Map<String, Object>> spreadByTimeList(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> timeList) {
        return aggByTimeList(rs, "spread", entityIds, customPropertyIds, startTime, endTime, timeList);
    }

    @SDK.MethodService(description = "middleByTimeList查询条件滤波极中位数值")
    public List<Map<String, Object>> middleByTimeList(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> timeList) {
        // Only middle, count, discount and state short-circuit on a null or empty timeList. The
        // other variants hand it to aggByTimeList unchanged.
        if (timeList == null || timeList.size() == 0) {
            return new ArrayList<>();
        }
        return aggByTimeList(rs, "median", entityIds, customPropertyIds, startTime, endTime, timeList);
    }

    @SDK.MethodService(description = "countByTimeList查询条件滤波极计数值")
    public List<Map<String, Object>> countByTimeList(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> timeList) {
        if (timeList == null || timeList.size() == 0) {
            return new ArrayList<>();
        }
        return aggByTimeList(rs, "count", entityIds, customPropertyIds, startTime, endTime, timeList);
    }

    @SDK.MethodService(description = "discountByTimeList查询条件滤波极去重计数值")
    public List<Map<String, Object>> discountByTimeList(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> timeList) {
        if (timeList == null || timeList.size() == 0) {
            return new ArrayList<>();
        }
        return aggByTimeList(rs, "discount", entityIds, customPropertyIds, startTime, endTime, timeList);
    }

    @SDK.MethodService(description = "varianceByTimeList查询条件滤波极方差值")
    public List<Map<String, Object>> varianceByTimeList(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> timeList) {
        return aggByTimeList(rs, "variance", entityIds, customPropertyIds, startTime, endTime, timeList);
    }

    @SDK.MethodService(description = "standardByTimeList查询条件滤波极标准差值")
    public List<Map<String, Object>> standardByTimeList(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> timeList) {
        return aggByTimeList(rs, "standard", entityIds, customPropertyIds, startTime, endTime, timeList);
    }

    @SDK.MethodService(description = "stateByTimeList查询条件滤波极状态聚合值")
    public List<Map<String, Object>> stateByTimeList(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> timeList) {
        if (timeList == null || timeList.size() == 0) {
            return new ArrayList<>();
        }
        // Any failure is logged with its stack trace and turned into an empty list, so callers
        // never see the exception.
        try{
            return aggStateByCondition(rs, entityIds, customPropertyIds, startTime, endTime, timeList);
        }catch (Exception e){
            logger.error("influxdbStore 查询stateByTimeList异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}",
                    rs.getIds(), entityIds, customPropertyIds, startTime, endTime,e);
            return new ArrayList<>();
        }
    }

    /**
     * The adjacent variants take the list under the name entityIdTimeList and pass it on
     * unchanged, with only the AdjacentType differing between them.
     */
    @SDK.MethodService(description = "adjacentSumByTimeList查询条件滤波极 相邻和值")
    public List<Map<String, Object>> adjacentSumByTimeList(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> entityIdTimeList) {
        return aggAdjacentByTimeList(rs, AdjacentType.ADJACENT_SUM, entityIds, customPropertyIds, startTime, endTime, entityIdTimeList);
    }

    @SDK.MethodService(description = "adjacentDiffByTimeList查询条件滤波极 相邻差值")
    public List<Map<String, Object>> adjacentDiffByTimeList(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> entityIdTimeList) {
        return aggAdjacentByTimeList(rs, AdjacentType.ADJACENT_DIFF, entityIds, customPropertyIds, startTime, endTime, entityIdTimeList);
    }

    @SDK.MethodService(description = "adjacentMultiByTimeList查询条件滤波极 相邻差值")
    public List<Map<String, Object>> adjacentMultiByTimeList(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> entityIdTimeList) {
        return aggAdjacentByTimeList(rs, AdjacentType.ADJACENT_MULTI, entityIds, customPropertyIds, startTime, endTime, entityIdTimeList);
    }

    @SDK.MethodService(description = "adjacentDiffRateByTimeList查询条件滤波极 相邻变化率值")
    public List<Map<String, Object>> adjacentDiffRateByTimeList(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> entityIdTimeList) {
        return aggAdjacentByTimeList(rs, AdjacentType.ADJACENT_DIFF_RATE, entityIds, customPropertyIds, startTime, endTime, entityIdTimeList);
    }

}
