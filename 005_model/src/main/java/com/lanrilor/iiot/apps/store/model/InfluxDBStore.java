package com.lanrilor.iiot.apps.store.model;
import com.lanrilor.iiot.apps.store.common.ConnectTypeEnums;
import com.lanrilor.iiot.apps.store.common.KeyLogUtils;
import com.lanrilor.iiot.apps.store.utils.DbUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.influxdb.InfluxDB;
import org.influxdb.InfluxDBFactory;
import org.influxdb.dto.Point;
import org.influxdb.dto.Pong;
import org.influxdb.dto.Query;
import org.influxdb.dto.QueryResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_influxdb", parent = "time_series_store", type = SDK.Model.ModelType.Data, displayName = "InfluxDB数据库存储操作")
public class InfluxDBStore extends Model {

    private static final Logger logger = LoggerFactory.getLogger(InfluxDBStore.class);

    private static OkHttpClient.Builder CLIENT = new OkHttpClient.Builder()
            .connectTimeout(5000, TimeUnit.MILLISECONDS)
            .readTimeout(600000, TimeUnit.MILLISECONDS)
            .writeTimeout(600000, TimeUnit.MILLISECONDS);

    static InfluxDB influxDB = null;
    static String dbUrl = null;
    static String dbUsername = null;
    static String dbPassword = null;
    static String dbName = null;

    private static Long dbFirstTime = 0L;

    /**
     * 初始化
     *
     * @param dbConfigMap
     */
    @SuppressWarnings("deprecation")
    public void init(RecordSet rs, Map<String, Object> dbConfigMap) throws Exception {
        String connectStr = null;
        try {
            // 连接类型
            String strConnectType = MapUtils.getString(dbConfigMap, "connect_type");
            if (StringUtils.isBlank(strConnectType)) {
                strConnectType = ConnectTypeEnums.HTTP.getV();
            }
            ConnectTypeEnums connectType = ConnectTypeEnums.of(strConnectType);

            if (ConnectTypeEnums.IP.equals(connectType)) {
                // ip连接方式
                String dbIp = MapUtils.getString(dbConfigMap, "ip");
                int dbPort = MapUtils.getIntValue(dbConfigMap, "port");
                dbName = MapUtils.getString(dbConfigMap, "database");

                dbUrl = String.format("http://%s:%d", dbIp, dbPort);
            } else if (ConnectTypeEnums.HTTP.equals(connectType)) {
                // http连接方式
                dbUrl = MapUtils.getString(dbConfigMap, "url");

                // 解析http中的dbName
                String strDbName = DbUtils.getDbNameFromInfluxdbHttpUrl(dbUrl);
                dbName = StringUtils.isNotBlank(strDbName) ? strDbName : MapUtils.getString(dbConfigMap, "database");

                if (StringUtils.isBlank(dbName)) {
                    throw new AppException("数据库名称配置缺失");
                }

                dbUrl = dbUrl.replace("/" + dbName, "");
            } else {
                throw new AppException("不支持的ConnectType：" + connectType);
            }

            dbUsername = MapUtils.getString(dbConfigMap, "username");
            dbPassword = MapUtils.getString(dbConfigMap, "password");

            if (StringUtils.isBlank(dbUsername)) {
                influxDB = InfluxDBFactory.connect(dbUrl);
            } else {
                influxDB = InfluxDBFactory.connect(dbUrl, dbUsername, dbPassword);
            }

            if (!influxDB.databaseExists(dbName)) {
                influxDB.createDatabase(dbName);
            }
            influxDB.setLogLevel(InfluxDB.LogLevel.NONE);

            // 日志中不输出明文密码
            connectStr = String.format("url=%s, username=%s, password=%s, database=%s", dbUrl, dbUsername,
                    StringUtils.isBlank(dbPassword) ? dbPassword : "******", dbName);

            String message = String.format("存储服务-->influxdb初始化完成: %s", connectStr);
            logger.info(message);
            KeyLogUtils.info(rs.getMeta().get("iiot_log_loki"), message);
        } catch (Exception ex) {
            logger.error("=====================================influxdb无法连接=======================================");
            String message = String.format("存储服务-->连接异常，请检测配置: %s，异常信息: %s", connectStr, ex.getMessage());
            logger.error(message);

            KeyLogUtils.error(rs.getMeta().get("iiot_log_loki"), message);
            throw ex;
        }
    }

    /**
     * ping测试
     */
    public boolean ping(RecordSet rs) {
        boolean isConnected = false;
        try {
            Pong pong = influxDB.ping();
            if (pong != null) {
                isConnected = true;
            }

            return isConnected;
        } catch (Exception e) {
            throw new AppException(e);
        }
    }

    /**
     * 测试连接
     *
     * @param dbConfigMap
     * @return Tuple<是否成功, 失败原因>
     */
    @SuppressWarnings("deprecation")
    public Tuple<Boolean, String> testConnection(RecordSet rs, Map<String, Object> dbConfigMap) {
        boolean isConnected = false;
        InfluxDB influxdb = null;
        try {
            // 连接类型
            String strConnectType = MapUtils.getString(dbConfigMap, "connect_type");
            if (StringUtils.isBlank(strConnectType)) {
                strConnectType = ConnectTypeEnums.HTTP.getV();
            }
            String connUrl = null;

            ConnectTypeEnums connectType = ConnectTypeEnums.of(strConnectType);
            if (ConnectTypeEnums.IP.equals(connectType)) {
                // ip连接方式
                String ip = MapUtils.getString(dbConfigMap, "ip");
                int port = MapUtils.getIntValue(dbConfigMap, "port");
                connUrl = String.format("http://%s:%d", ip, port);
            } else if (ConnectTypeEnums.HTTP.equals(connectType)) {
                // http连接方式
                connUrl = MapUtils.getString(dbConfigMap, "url");

                // 解析http中的dbName
                String dbName = DbUtils.getDbNameFromInfluxdbHttpUrl(connUrl);
                String database = StringUtils.isNotBlank(dbName) ? dbName : MapUtils.getString(dbConfigMap, "database");

                if (StringUtils.isNotBlank(database)) {
                    connUrl = connUrl.replace("/" + database, "");
                }

            } else {
                throw new AppException("不支持的ConnectType：" + connectType);
            }

            String connUsername = MapUtils.getString(dbConfigMap, "username");
            String connPassword = MapUtils.getString(dbConfigMap, "password");

            if (StringUtils.isBlank(connUsername)) {
                influxdb = InfluxDBFactory.connect(connUrl);
            } else {
                influxdb = InfluxDBFactory.connect(connUrl, connUsername, connPassword);
            }

            Pong pong = influxdb.ping();
            if (pong != null) {
                isConnected = true;
            }
            return new Tuple<>(isConnected, "");
        } catch (Exception e) {
            logger.error("Influxdb测试连通性失败", e);
            return new Tuple<>(isConnected, e.getMessage());
        } finally {
            if (!Objects.isNull(influxdb)) {
                influxdb.close();
            }
        }
    }

    /**
     * 库名是否存在
     *
     * @param dbName
     * @return
     */
    public boolean existsDB(RecordSet rs, String dbName) {
        return influxDB.databaseExists(dbName);
    }

    /**
     * 创建数据库
     *
     * @param dbName
     */
    public void createDB(RecordSet rs, String dbName) {
        influxDB.createDatabase(dbName);
    }

    /**
     * 删除数据库
     *
     * @param dbName
     */
    public void deleteDB(RecordSet rs, String dbName) {
        influxDB.deleteDatabase(dbName);
    }

    public void close(RecordSet rs) {
        influxDB.close();
    }

    /**
     * 获取当前数据库文件大小
     *
     * @return 单位：GB
     */
    public double getDiskSize(RecordSet rs, Filter filter) {

        QueryResult queryResult = influxDB.query(new Query("SHOW STATS", dbName));
        double allDiskUsage = 0.0D;
        if (CollectionUtils.isNotEmpty(queryResult.getResults())) {
            QueryResult.Result result = queryResult.getResults().get(0);
            if (CollectionUtils.isNotEmpty(result.getSeries())) {
                for (QueryResult.Series series : result.getSeries()) {
                    if (CollectionUtils.isNotEmpty(series.getValues())) {
                        for (int i = 0; i < series.getColumns().size(); i++) {
                            if ("diskBytes".equals(series.getColumns().get(i))) {
                                double diskUsage = Double.parseDouble(series.getValues().get(0).get(i).toString());
                                allDiskUsage += diskUsage;
                            }
                        }
                    }
                }
            }
        }
        double diskResult = allDiskUsage / 1024 / 1024 / 1024;
        return diskResult;
    }

    public List<Map<String, Object>> query(RecordSet rs, String sql) {
        QueryResult results = influxDB.query(new Query(sql, dbName));
        QueryResult.Result oneResult = results.getResults().get(0);

        if (oneResult.getSeries() == null || oneResult.getSeries().size() == 0) {
            return new ArrayList<>();
        }
        QueryResult.Series series = oneResult.getSeries().get(0);
        List<String> columns = series.getColumns();
        List<List<Object>> values = series.getValues();

        List<Map<String, Object>> result = new ArrayList<>();
        for (List<Object> value : values) {
            Map<String, Object> row = new HashMap<>();
            for (String column : columns) {
                int index = columns.indexOf(column);
                Object v = value.get(index);
                row.put(column, v);
            }

            result.add(row);
        }

        return result;
    }

    /**
     * 查询基本信息信息（不包含count、last、max、min等数学函数）
     *
     * @param rs
     * @param filter          实体过滤规则
     * @param database
     * @param retentionPolicy
     * @param measurement     指标集
     * @param propertyStr     字段（多个字段可以逗号分开）
     * @param limit           限制条数
     * @param offset          偏移量
     * @return
     * @throws SQLException
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> queryByFilter(RecordSet rs, Filter filter, String database, String retentionPolicy,
                                                   String measurement, String propertyStr, int limit, int offset) throws SQLException {
        return queryByFilterAndFrequency(rs, filter, database, retentionPolicy, measurement, propertyStr, limit, offset, null);
    }

    /**
     * 查询记录总条数
     *
     * @param rs
     * @param filter          实体过滤规则
     * @param countField      count统计的字段名称
     * @param database
     * @param retentionPolicy
     * @param measurement     指标集
     * @return
     */
    @SuppressWarnings("unchecked")
    public long queryCountByFilter(RecordSet rs, Filter filter, String countField, String database,
                                   String retentionPolicy, String measurement) {

        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        if (StringUtils.isBlank(retentionPolicy)) {
            retentionPolicy = "autogen";
        }

        String sql = this.getCountSqlFromFilter(filter, countField, database, retentionPolicy, measurement, null);
        List<Map<String, Object>> temps = (List<Map<String, Object>>) rs.call("query", sql);
        if (CollectionUtils.isEmpty(temps)) {
            return 0;
        }
        Map<String, Object> temp = temps.get(0);
        temp.remove("time");
        return Double.valueOf(Objects.toString(temp.get(temp.keySet().iterator().next()), "0")).longValue();
    }

    /**
     * 根据图表的的参数构建sql，查询分组信息（聚合）
     *
     * @param rs
     * @param filter          实体过滤规则
     * @param database
     * @param retentionPolicy
     * @param measurement     指标集
     * @param beforeTime      过滤相对时间，小于该时间数据过滤掉。例：查询最后1天的基本数据
     * @param groupBy
     * @param interval
     * @return
     */
    public List<Map<String, Object>> queryGroupByFilter(RecordSet rs, Filter filter, String database,
                                                        String retentionPolicy, String measurement, long beforeTime, String groupBy, String interval) {

        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        if (StringUtils.isBlank(retentionPolicy)) {
            retentionPolicy = "autogen";
        }

        String sql = this.getGroupSqlFromFilter(filter, database, retentionPolicy, measurement, beforeTime, groupBy, interval);
        return this.queryGroupBy(sql);
    }

    /**
     * 查询测点最早记录
     *
     * @param rs
     * @param database
     * @param retentionPolicy
     * @param measurement     指标集
     * @param entityIds       设备ID集合
     * @param customPropertyIds
     * @param startTime       开始时间，时间戳
     * @param endTime         结束时间，时间戳
     * @return
     */
    public List<Map<String, Object>> queryFirst(RecordSet rs, String database, String retentionPolicy, String measurement,
                                                List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        if (StringUtils.isBlank(retentionPolicy)) {
            retentionPolicy = "autogen";
        }

        String sql = this.getAggregationSql(database, retentionPolicy, measurement, "first", "current_value", entityIds,
                customPropertyIds, startTime, endTime);
        return this.queryGroupBy(sql);
    }
    /**
     * 查询测点最近记录
     *
     * @param rs
     * @param database
     * @param retentionPolicy
     * @param measurement     指标集
     * @param entityIds       设备ID集合
     * @param customPropertyIds
     * @param startTime       开始时间，时间戳
     * @param endTime         结束时间，时间戳
     * @return
     */
    public List<Map<String, Object>> queryLast(RecordSet rs, String database, String retentionPolicy, String measurement,
                                               List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        if (StringUtils.isBlank(retentionPolicy)) {
            retentionPolicy = "autogen";
        }

        String sql = this.getAggregationSql(database, retentionPolicy, measurement, "last", "current_value", entityIds,
                customPropertyIds, startTime, endTime);
        return this.queryGroupBy(sql);
    }

    /**
     * 查询测点最近记录
     *
     * @param rs
     * @param database
     * @param retentionPolicy
     * @param measurement     指标集
     * @param customPropertyIds
     * @param startTime       开始时间，时间戳
     * @param endTime         结束时间，时间戳
     * @return
     */
    public List<Map<String, Object>> queryLastByCustomPropertyId(RecordSet rs, String database, String retentionPolicy,
            String measurement, List<String> customPropertyIds, Long startTime, Long endTime) {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        if (StringUtils.isBlank(retentionPolicy)) {
            retentionPolicy = "autogen";
        }

        StringBuilder sbPid = new StringBuilder();
        for (String customPropertyId : customPropertyIds) {
            sbPid.append("^").append(customPropertyId).append("$").append("|");
        }

        String finalMeasurement = String.format("%s.%s.%s", new Object[] { database, retentionPolicy, measurement });

        sbPid.setLength(sbPid.length() - 1);
        String sql = String.format(
                "select last(current_value) as value from %s where custom_property_id=~/%s/ and time >= %sms and time < %sms and (qs='good' or qs='1') group by custom_property_id",
                new Object[] { finalMeasurement, sbPid, startTime, endTime });

        return queryGroupBy(sql);
    }

    /**
     * 查询指标最小值
     *
     * @param rs
     * @param database
     * @param retentionPolicy
     * @param measurement     指标集
     * @param entityIds       设备ID集合
     * @param customPropertyIds
     * @param startTime       开始时间，时间戳
     * @param endTime         结束时间，时间戳
     * @return
     */
    public List<Map<String, Object>> queryMin(RecordSet rs, String database, String retentionPolicy, String measurement,
                                              List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        if (StringUtils.isBlank(retentionPolicy)) {
            retentionPolicy = "autogen";
        }

        String sql = this.getAggregationSql(database, retentionPolicy, measurement, "min", "current_value", entityIds,
                customPropertyIds, startTime, endTime);
        return this.queryGroupBy(sql);
    }

    /**
     * 查询指标最大值
     *
     * @param rs
     * @param database
     * @param retentionPolicy
     * @param measurement     指标集
     * @param entityIds       设备ID集合
     * @param customPropertyIds
     * @param startTime       开始时间，时间戳
     * @param endTime         结束时间，时间戳
     * @return
     */
    public List<Map<String, Object>> queryMax(RecordSet rs, String database, String retentionPolicy, String measurement,
                                              List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        if (StringUtils.isBlank(retentionPolicy)) {
            retentionPolicy = "autogen";
        }

        String sql = this.getAggregationSql(database, retentionPolicy, measurement, "max", "current_value", entityIds,
                customPropertyIds, startTime, endTime);
        return this.queryGroupBy(sql);
    }

    /**
     * 查询指标平均值
     *
     * @param rs
     * @param database
     * @param retentionPolicy
     * @param measurement     指标集
     * @param entityIds       设备ID集合
     * @param customPropertyIds
     * @param startTime       开始时间，时间戳
     * @param endTime         结束时间，时间戳
     * @return
     */
    public List<Map<String, Object>> queryMean(RecordSet rs, String database, String retentionPolicy, String measurement,
                                               List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        if (StringUtils.isBlank(retentionPolicy)) {
            retentionPolicy = "autogen";
        }

        String sql = this.getAggregationSql(database, retentionPolicy, measurement, "mean", "current_value", entityIds,
                customPropertyIds, startTime, endTime);
        return this.queryGroupBy(sql);
    }

    /**
     * 查询指标求和
     *
     * @param rs
     * @param database
     * @param retentionPolicy
     * @param measurement     指标集
     * @param entityIds       设备ID集合
     * @param customPropertyIds
     * @param startTime       开始时间，时间戳
     * @param endTime         结束时间，时间戳
     * @return
     */
    public List<Map<String, Object>> querySum(RecordSet rs, String database, String retentionPolicy, String measurement,
                                              List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        if (StringUtils.isBlank(retentionPolicy)) {
            retentionPolicy = "autogen";
        }

        String sql = this.getAggregationSql(database, retentionPolicy, measurement, "sum", "current_value", entityIds,
                customPropertyIds, startTime, endTime);
        return this.queryGroupBy(sql);
    }

    /**
     * 查询指标范围
     *
     * @param rs
     * @param database
     * @param retentionPolicy
     * @param measurement     指标集
     * @param entityIds       设备ID集合
     * @param customPropertyIds
     * @param startTime       开始时间，时间戳
     * @param endTime         结束时间，时间戳
     * @return
     */
    public List<Map<String, Object>> queryRange(RecordSet rs, String database, String retentionPolicy, String measurement,
                                                List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {

        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        if (StringUtils.isBlank(retentionPolicy)) {
            retentionPolicy = "autogen";
        }

        String sql = this.getAggregationSql(database, retentionPolicy, measurement, "spread", "current_value", entityIds,
                customPropertyIds, startTime, endTime);
        return this.queryGroupBy(sql);
    }

    /**
     * 插入数据（单条）
     *
     * @param rs
     * @param measurement
     * @param fields
     * @param time        时间戳 0：使用influxdb默认时间
     * @param timeUnit
     */
    public String insert(RecordSet rs, String database, String measurement, String retentionPolicy, Map<String, String> tags, Map<String, Object> fields,
                         long time, TimeUnit timeUnit) {
        if (MapUtils.isEmpty(fields)) {
            throw new IllegalArgumentException("fields不能为空");
        }
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }

        Point.Builder builder = Point.measurement(measurement);
        if (MapUtils.isNotEmpty(tags)) {
            builder.tag(tags);
        }
        builder.fields(fields);
        if (0L != time) {
            builder.time(time, timeUnit);
        }

        String msg;
        try {
            influxDB.write(database, retentionPolicy, builder.build());
        } catch (Exception e) {
            msg = e.toString();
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
        msg = "success";
        return msg;
    }

    /**
     * 查询指标分组聚合
     *
     * @param rs
     * @param database
     * @param retentionPolicy
     * @param measurement     指标集
     * @param entityIds       设备ID集合
     * @param customPropertyIds
     * @param startTime       开始时间，时间戳
     * @param endTime         结束时间，时间戳
     * @param interval        分组的频率，（10m   10s   10d 10h）
     * @param groupBy         时间分组之外的分组字段
     * @return
     */
    public List<Map<String, Object>> queryLastGroup(RecordSet rs, String database, String retentionPolicy, String measurement, List<String> entityIds,
                                                    List<String> customPropertyIds, Long startTime, Long endTime, String interval, String groupBy) {

        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        if (StringUtils.isBlank(retentionPolicy)) {
            retentionPolicy = "autogen";
        }

        String sql = (String) rs.call("getLastGroupSql", new Object[] { database, retentionPolicy, measurement,
                entityIds, customPropertyIds, startTime, endTime, interval, groupBy });
        return queryGroupBy(sql);
    }

    /**
     * 构建测点最后一次记录 分组查询的sql
     *
     * @param rs
     * @param entityIds   设备ID集合
     * @param customPropertyIds
     * @param startTime   开始时间
     * @param endTime     结束时间
     * @param measurement 指标集
     * @param interval    分组的频率，（10m、10s、10d 10h）
     * @param groupBy     时间分组之外的分组字段
     * @return
     */
    public String getLastGroupSql(RecordSet rs, String database, String retentionPolicy, String measurement,
                                  List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime, String interval, String groupBy) {

        measurement = String.format("%s.%s.%s", new Object[] { database, retentionPolicy, measurement });
        StringBuilder sqlBuilder = new StringBuilder();

        List<String> entityIdPropertyIds = new ArrayList<String>();
        for (String entityId : entityIds) {
            for (String property : customPropertyIds) {
                String entityIdPropertyId = "^" + entityId + "_" + property + "$";
                entityIdPropertyIds.add(entityIdPropertyId);
            }
        }
        sqlBuilder.append("select last(current_value) as value from %s where 1=1 ");
        if (entityIdPropertyIds.size() > 0) {
            String customPropertyIdStr = String.join("|", entityIdPropertyIds);
            sqlBuilder.append(String.format("and custom_property_id=~/%s/ ", new Object[] { customPropertyIdStr }));
        }
        sqlBuilder.append(
                "and time >= %sms and time < %sms and (qs='good' or qs='1') group by time(%s),%s fill(previous)");
        return String.format(sqlBuilder.toString(),
                new Object[] { measurement, startTime, endTime, interval, groupBy });
    }
}
