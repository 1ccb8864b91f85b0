/*
 * Provides InfluxDB reads, writes and admin calls as SDK model methods for the time_series_store
 * parent. init has to run first: it fills the static connection fields that both the InfluxQL and
 * the Flux methods read, and it creates the configured database when the server lacks it. InfluxQL
 * results are turned into maps by converters such as query and queryGroupBy, while Flux tables go
 * to the iiot_influxdb_flux model for parsing. Stored series carry a custom_property_id tag of the
 * form entityId_propertyId, which the query builders compose and the converters split again. The
 * browse and export services instead load a config record by id and open and close a connection of
 * their own.
 */
package com.lanrilor.iiot.apps.store.model;
import com.influxdb.client.InfluxDBClient;
import com.influxdb.client.InfluxDBClientFactory;
import com.influxdb.query.FluxRecord;
import com.influxdb.query.FluxTable;
import com.lanrilor.iiot.apps.gaussdbstore.common.AdjacentType;
import com.lanrilor.iiot.apps.gaussdbstore.common.AdjacentUtils;
import com.lanrilor.iiot.apps.gaussdbstore.common.DateUtil;
import com.lanrilor.iiot.apps.gaussdbstore.common.KeyLogUtils;
import com.lanrilor.iiot.apps.store.utils.DbUtils;
import com.lanrilor.iiot.apps.tdstore.common.ConnectTypeEnums;
import com.lanrilor.iiot.apps.tdstore.common.FilterUtils;
import com.lanrilor.iiot.apps.tdstore.common.QualityEnum;
import com.lanrilor.iiot.apps.tdstore.common.TDStoreConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple4;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import okhttp3.OkHttpClient;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.influxdb.InfluxDB;
import org.influxdb.InfluxDBFactory;
import org.influxdb.dto.BatchPoints;
import org.influxdb.dto.Point;
import org.influxdb.dto.Pong;
import org.influxdb.dto.Query;
import org.influxdb.dto.QueryResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * influxDB数据库
 * SDK data model. It reads time series through a shared InfluxQL connection and through a per-call
 * Flux client in v1 compatibility mode.
 * Data model for InfluxDB reads under the time_series_store parent. The connection settings below
 * are static, so every instance queries the same server and database.
 */
@SDK.Model(name = "iiot_influxdb", parent = "time_series_store", type = SDK.Model.ModelType.Data, displayName = "InfluxDB数据库存储操作")
public class InfluxDBStore extends Model {

    private static final Logger logger = LoggerFactory.getLogger(InfluxDBStore.class);

    /**
     * One builder is shared by every connection. Connect fails after 5 s, while reads and writes
     * may take up to 10 minutes for long queries.
     */
    private static OkHttpClient.Builder CLIENT = new OkHttpClient.Builder()
            .connectTimeout(TDStoreConstant.CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(600000, TimeUnit.MILLISECONDS)
            .writeTimeout(600000, TimeUnit.MILLISECONDS);

    /**
     * Static connection state shared by every instance. It must be populated before any query
     * runs.
     */
    static InfluxDB influxDB = null;
    static String dbUrl = null;
    /**
     * Username kept from init for the Flux clients, which connect anew on each call. A blank value
     * makes init use the factory overload without credentials, so the password below is then not
     * sent on the shared connection.
     */
    static String dbUsername = null;
    static String dbPassword = null;
    /**
     * This is shared by every instance and is read as is when a query is built, so it must be set
     * first or the measurement prefix becomes the text "null".
     */
    static String dbName = null;

    // 缓存的数据最早时间，0表示尚未查询
    private static Long dbFirstTime = 0L;

    /**
     * 初始化
     *
     * @param dbConfigMap
     */
    @SuppressWarnings("deprecation")
    public void init(RecordSet rs, Map<String, Object> dbConfigMap) throws Exception {
        // Stays null until every setting has been read and the connection made, so an exception
        // thrown earlier shows null in the logged settings instead of a partial description.
        String connectStr = null;
        try {
            // 连接类型
            String strConnectType = MapUtils.getString(dbConfigMap, "connect_type");
            // A missing or blank connect_type is treated as HTTP, the URL form, so older configs
            // that only carry url keep working without naming a type.
            if (StringUtils.isBlank(strConnectType)) {
                strConnectType = ConnectTypeEnums.HTTP.getV();
            }
            // Only the IP and HTTP branches below build an address; any other connect type reaches
            // the final else and throws AppException before a connection is attempted.
            ConnectTypeEnums connectType = ConnectTypeEnums.of(strConnectType);

            if (ConnectTypeEnums.IP.equals(connectType)) {
                // ip连接方式
                String dbIp = MapUtils.getString(dbConfigMap, "ip");
                int dbPort = MapUtils.getIntValue(dbConfigMap, "port");
                // In this mode the database name is taken from the database entry exactly as
                // configured.
                dbName = MapUtils.getString(dbConfigMap, "database");

                dbUrl = String.format("http://%s:%d", dbIp, dbPort);
            } else if (ConnectTypeEnums.HTTP.equals(connectType)) {
                // http连接方式
                dbUrl = MapUtils.getString(dbConfigMap, "url");

                // 解析http中的dbName
                String strDbName = DbUtils.getDbNameFromInfluxdbHttpUrl(dbUrl);
                // A non-blank name found in the URL takes precedence; the separate database entry
                // is read only as the fallback when the URL carries none.
                dbName = StringUtils.isNotBlank(strDbName) ? strDbName : MapUtils.getString(dbConfigMap, "database");

                // HTTP mode stops here without a name, because it is needed both to trim the URL
                // below and to prefix every qualified measurement the queries build.
                if (StringUtils.isBlank(dbName)) {
                    throw new AppException("数据库名称配置缺失");
                }

                dbUrl = dbUrl.replace("/" + dbName, "");
            } else {
                throw new AppException("不支持的ConnectType：" + connectType);
            }

            // Credentials are read for both connect types and kept in the static fields, because
            // the Flux methods build their own clients from them later.
            dbUsername = MapUtils.getString(dbConfigMap, "username");
            dbPassword = MapUtils.getString(dbConfigMap, "password");

            if (StringUtils.isBlank(dbUsername)) {
                influxDB = InfluxDBFactory.connect(dbUrl);
            } else {
                influxDB = InfluxDBFactory.connect(dbUrl, dbUsername, dbPassword);
            }

            // Creates the configured database when the server lacks it, so a successful init also
            // leaves that database in place on the server.
            if (!influxDB.databaseExists(dbName)) {
                influxDB.createDatabase(dbName);
            }
            // Turns off the client's own HTTP request logging for this shared connection; only the
            // messages logged below remain.
            influxDB.setLogLevel(InfluxDB.LogLevel.NONE);

            // 日志中不输出明文密码
            connectStr = String.format("url=%s, username=%s, password=%s, database=%s", dbUrl, dbUsername,
                    StringUtils.isBlank(dbPassword) ? dbPassword : "******", dbName);

            // The message carries the settings with a masked password and goes both to the local
            // log and to KeyLogUtils, keyed by the iiot_log_loki entry of the record set's meta.
            String message = String.format("存储服务-->influxdb初始化完成: %s", connectStr);
            logger.info(message);
            KeyLogUtils.info(rs.getMeta().get("iiot_log_loki"), message);
        } catch (Exception ex) {
            logger.error("=====================================influxdb无法连接=======================================");
            String message = String.format("存储服务-->连接异常，请检测配置: %s，异常信息: %s", connectStr, ex.getMessage());
            logger.error(message);

            KeyLogUtils.error(rs.getMeta().get("iiot_log_loki"), message);
            // The original exception is rethrown after logging, so the caller sees the real
            // failure. Static fields assigned before the failure keep the values they were given.
            throw ex;
        }
    }

    /**
     * ping测试
     */
    public boolean ping(RecordSet rs) {
        // Counts as connected only when ping returns a non-null Pong; the flag stays false
        // otherwise.
        boolean isConnected = false;
        try {
            Pong pong = influxDB.ping();
            if (pong != null) {
                isConnected = true;
            }

            return isConnected;
        } catch (Exception e) {
            // Any failure, including a call made before init has set the shared connection, is
            // wrapped in AppException rather than reported as false.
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
        // Stays false unless the ping returns a Pong, so the catch block below can report false
        // together with the reason.
        boolean isConnected = false;
        // A throwaway client that is closed in finally; testing a config does not touch the static
        // connection or any of the shared settings.
        InfluxDB influxdb = null;
        try {
            // 连接类型
            String strConnectType = MapUtils.getString(dbConfigMap, "connect_type");
            if (StringUtils.isBlank(strConnectType)) {
                strConnectType = ConnectTypeEnums.HTTP.getV();
            }
            String connUrl = null;

            ConnectTypeEnums connectType = ConnectTypeEnums.of(strConnectType);
            // The same IP and HTTP rules as init apply, except that a missing database name is
            // accepted here, because only reachability is tested.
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
                    // Strips the /database segment only when a name is known; otherwise the URL is
                    // used exactly as entered.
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

            // A reachable server answers the ping; a network error is thrown instead and handled
            // by the catch below.
            Pong pong = influxdb.ping();
            if (pong != null) {
                isConnected = true;
            }
            // Success carries an empty reason string rather than null, so callers can print the
            // reason without a null check.
            return new Tuple<>(isConnected, "");
        } catch (Exception e) {
            logger.error("Influxdb测试连通性失败", e);
            // Failures do not propagate: the tuple carries false plus the exception message, and
            // the stack trace goes to the log.
            return new Tuple<>(isConnected, e.getMessage());
        } finally {
            // Closes the test client whether the ping succeeded or failed, so each call releases
            // its own connection.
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
        // Checks through the shared connection, so init must have run; the name asked about need
        // not match the static dbName.
        return influxDB.databaseExists(dbName);
    }

    /**
     * 创建数据库
     *
     * @param dbName
     */
    public void createDB(RecordSet rs, String dbName) {
        // Sent through the shared connection with no existence check of its own.
        influxDB.createDatabase(dbName);
    }

    /**
     * 删除数据库
     *
     * @param dbName
     */
    public void deleteDB(RecordSet rs, String dbName) {
        // Removes the named database and its data through the shared connection; the static dbName
        // is left pointing at it if the names match.
        influxDB.deleteDatabase(dbName);
    }

    public void close(RecordSet rs) {
        // Closes the shared static connection, so every instance of the model loses it until init
        // runs again.
        influxDB.close();
    }

    /**
     * 获取当前数据库文件大小
     *
     * @return 单位：GB
     */
    public double getDiskSize(RecordSet rs, Filter filter) {

        // SHOW STATS returns many series; only those with a diskBytes column add to the total, and
        // the filter argument plays no part in the statement.
        QueryResult queryResult = influxDB.query(new Query("SHOW STATS", dbName));
        double allDiskUsage = 0.0D;
        if (CollectionUtils.isNotEmpty(queryResult.getResults())) {
            // Only the first statement result is read, since the query holds a single statement.
            QueryResult.Result result = queryResult.getResults().get(0);
            if (CollectionUtils.isNotEmpty(result.getSeries())) {
                for (QueryResult.Series series : result.getSeries()) {
                    if (CollectionUtils.isNotEmpty(series.getValues())) {
                        // Scans the column names to find diskBytes and reads that position from
                        // the series' first value row.
                        for (int i = 0; i < series.getColumns().size(); i++) {
                            if ("diskBytes".equals(series.getColumns().get(i))) {
                                // Parsed from the value's text, which accepts whatever numeric
                                // type the client returns for the column.
                                double diskUsage = Double.parseDouble(series.getValues().get(0).get(i).toString());
                                allDiskUsage += diskUsage;
                            }
                        }
                    }
                }
            }
        }
        // Bytes to gigabytes by three divisions by 1024; a total of 2147483648 bytes gives 2.0.
        return allDiskUsage / 1024 / 1024 / 1024;
    }

    /**
     * Turns the first statement's series into flat rows. Each row starts from the series tags and
     * then takes one entry per column, so a column sharing a tag's name overwrites that tag's
     * value. No series yields an empty list.
     */
    public List<Map<String, Object>> query(RecordSet rs, String sql) {
        // The static dbName is the default database for the statement; a fully qualified
        // measurement in the text names its own database and policy.
        QueryResult results = influxDB.query(new Query(sql, dbName));
        QueryResult.Result oneResult = results.getResults().get(0);

        if (oneResult.getSeries() == null || oneResult.getSeries().size() == 0) {
            return new ArrayList<>();
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (QueryResult.Series series : oneResult.getSeries()) {
            List<String> columns = series.getColumns();
            List<List<Object>> values = series.getValues();

            for (List<Object> value : values) {
                Map<String, Object> row = new HashMap<>();
                // Tags are null for a series produced without group by, hence the check before
                // copying them.
                if (series.getTags() != null) {
                    row.putAll(series.getTags());
                }
                for (String column : columns) {
                    int index = columns.indexOf(column);
                    Object v = value.get(index);
                    row.put(column, v);
                }

                result.add(row);
            }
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
        // The plain query is the frequency variant with null frequency, which makes
        // getSqlFromFilter skip GROUP BY time and fill.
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

        // A blank database falls back to the static dbName and a blank policy to autogen, the same
        // defaults the other filter queries apply.
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        if (StringUtils.isBlank(retentionPolicy)) {
            retentionPolicy = "autogen";
        }

        // finalConditionList is passed as null, so the count statement is built from the filter
        // alone.
        String sql = this.getCountSqlFromFilter(filter, countField, database, retentionPolicy, measurement, null);
        // Routed through rs.call to the query method, which flattens the first statement's series
        // into rows.
        List<Map<String, Object>> temps = (List<Map<String, Object>>) rs.call("query", sql);
        if (CollectionUtils.isEmpty(temps)) {
            return 0;
        }
        Map<String, Object> temp = temps.get(0);
        // The count row holds time plus the count column; removing time leaves the count as the
        // first remaining key.
        temp.remove("time");
        // Going through text and Double accepts any numeric type and truncates, e.g. 42.0 becomes
        // 42. A null count turns into "0" through Objects.toString and so into 0.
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

        // beforeTime is a millisecond cutoff appended as time > beforeTime ms; groupBy and
        // interval are inserted as given, for example "1m" and custom_property_id.
        String sql = this.getGroupSqlFromFilter(filter, database, retentionPolicy, measurement, beforeTime, groupBy, interval);
        // queryGroupBy splits each series' custom_property_id tag, so the groupBy text has to
        // include that tag for the result to be built.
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

        // first(current_value) per custom_property_id over every entity/property pair inside
        // [startTime, endTime), keeping only good-quality rows; the entries come back with
        // entity_id and the property id in their tags.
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

        // Same statement shape as queryFirst, but last() keeps the newest good-quality value of
        // each pair in the window.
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

        // These ids are complete custom_property_id tag values, not separate entity and property
        // parts: ["7_a","7_b"] becomes ^7_a$|^7_b$ after the trailing pipe is dropped.
        StringBuilder sbPid = new StringBuilder();
        for (String customPropertyId : customPropertyIds) {
            sbPid.append("^").append(customPropertyId).append("$").append("|");
        }

        // The Object[] is spread by varargs into the three placeholders, giving
        // database.policy.measurement.
        String finalMeasurement = String.format("%s.%s.%s", new Object[] { database, retentionPolicy, measurement });

        // Removes the trailing '|' left by the loop above.
        sbPid.setLength(sbPid.length() - 1);
        // Good-quality rows inside the half-open window, grouped by tag so queryGroupBy can split
        // entity and property from each series.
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

        // min(current_value) for each pair; the filters, grouping and result shape match
        // queryFirst.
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

        // max(current_value) per pair, grouped so each entity/property combination yields its own
        // entry.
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

        // mean() averages each pair's good-quality values over the window; InfluxQL has no
        // function named avg.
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

        // sum() totals each pair's good-quality values in the window.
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

        // InfluxQL spread() is the difference between the largest and smallest value, which serves
        // here as the range.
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
        // At least one field is required, so an empty map is refused before any network call is
        // made.
        if (MapUtils.isEmpty(fields)) {
            throw new IllegalArgumentException("fields不能为空");
        }
        // Only the database gets a default here; retentionPolicy is passed to the write exactly as
        // given.
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }

        Point.Builder builder = Point.measurement(measurement);
        // Tags are optional; a null or empty map leaves the point untagged.
        if (MapUtils.isNotEmpty(tags)) {
            builder.tag(tags);
        }
        builder.fields(fields);
        if (0L != time) {
            builder.time(time, timeUnit);
        }

        String msg;
        try {
            // Writes the single point through the shared connection into the chosen database and
            // policy.
            influxDB.write(database, retentionPolicy, builder.build());
        } catch (Exception e) {
            // Failures are classified by searching the exception text, and the result is returned
            // instead of thrown, so callers read the prefix before the full-width colon. A message
            // containing ConnectException returns disconnect： followed by the text.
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
        // A completed write reports the fixed text success, which callers compare against the
        // classified prefixes.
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

        // The statement is built through rs.call on getLastGroupSql, with the arguments packed in
        // an Object[] in the same order as that method's parameters after the record set.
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

        // Qualifies the measurement as database.policy.name; both parts come straight from the
        // caller, which is why queryLastGroup defaults them before calling.
        measurement = String.format("%s.%s.%s", new Object[] { database, retentionPolicy, measurement });
        StringBuilder sqlBuilder = new StringBuilder();

        List<String> entityIdPropertyIds = new ArrayList<String>();
        for (String entityId : entityIds) {
            for (String property : customPropertyIds) {
                // One anchored alternative per entity/property pair; entity 1 with properties a
                // and b gives ^1_a$ and ^1_b$.
                String entityIdPropertyId = "^" + entityId + "_" + property + "$";
                entityIdPropertyIds.add(entityIdPropertyId);
            }
        }
        // The %s placeholders stay in the text until the final format, which fills measurement,
        // start, end, interval and groupBy in that order.
        sqlBuilder.append("select last(current_value) as value from %s where 1=1 ");
        // With no pairs the id condition is left out, and only the time and quality conditions
        // remain in the where clause.
        if (entityIdPropertyIds.size() > 0) {
            String customPropertyIdStr = String.join("|", entityIdPropertyIds);
            sqlBuilder.append(String.format("and custom_property_id=~/%s/ ", new Object[] { customPropertyIdStr }));
        }
        // fill(previous) copies the last value into buckets that had no points, so each interval
        // of each group produces a row.
        sqlBuilder.append(
                "and time >= %sms and time < %sms and (qs='good' or qs='1') group by time(%s),%s fill(previous)");
        // For interval 10m and groupBy custom_property_id the statement ends in group by
        // time(10m),custom_property_id fill(previous).
        return String.format(sqlBuilder.toString(),
                new Object[] { measurement, startTime, endTime, interval, groupBy });
    }

    /**
     * Writes all rows as one batch. fieldsList and tagsList are matched by index, and each fields
     * map is changed in place: current_value is converted for the measurement's type, and the time
     * key is taken out and used as the point's timestamp in milliseconds.
     */
    public String batchInsert(RecordSet rs, String database, String measurement, String retentionPolicy, List<Map<String, String>> tagsList, List<Map<String, Object>> fieldsList) {
        if (CollectionUtils.isEmpty(fieldsList)) {
            throw new IllegalArgumentException("fieldsList不能为空");
        }
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        // ConsistencyLevel.ANY is the lowest write consistency level; the retention policy is set
        // on the batch exactly as passed in.
        BatchPoints batchPoints = BatchPoints.database(database)
                .consistency(InfluxDB.ConsistencyLevel.ANY)
                .retentionPolicy(retentionPolicy)
                .build();

        // When tagsList is non-empty it needs an entry for each index of fieldsList, since get(i)
        // is called for every row.
        boolean hasTags = CollectionUtils.isNotEmpty(tagsList);
        for (int i = 0; i < fieldsList.size(); i++) {
            Map<String, Object> fields = fieldsList.get(i);
            // Conversion reads the raw current_value before it is replaced, e.g. under
            // device_tag_value_double the text 3.5 becomes the Double 3.5.
            Object currentValue = parseCurrentValueByMeasurement(measurement, fields);
            fields.put("current_value", currentValue);

            // A missing time reads as 0. Removing the key afterwards keeps time from also being
            // written as a field of the point.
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
            // One write request carries the whole batch, so a single status string covers every
            // row.
            influxDB.write(batchPoints);
            return "success";
        } catch (Exception e) {
            // Same text classification as insert, matching class names inside the exception text
            // with case-sensitive contains.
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

    /**
     * Each entry of valuesList holds a fields map and a tags map. The batch targets the static
     * dbName and sets no retention policy on itself.
     */
    public String batchInsert2(RecordSet rs, String measurement, List<Map<String, Object>> valuesList) {
        BatchPoints batchPoints = BatchPoints.database(dbName)
                .consistency(InfluxDB.ConsistencyLevel.ANY)
                .build();

        for (Map<String, Object> values : valuesList) {
            // The fields sub-map is changed in place, as in batchInsert: qs and current_value are
            // replaced and time is removed.
            Map<String, Object> fields = MapUtils.getMap(values, "fields");
            Object currentValue = parseCurrentValueByMeasurement(measurement, fields);
            // The qs text is mapped to its integer code through QS_STR2INT_MAP; an absent or
            // unmapped qs gets QualityEnum.Unknown's code instead.
            fields.put("qs", MapUtils.getInteger(TDStoreConstant.QS_STR2INT_MAP, MapUtils.getString(fields, "qs"), QualityEnum.Unknown.getV1()));
            fields.put("current_value", currentValue);

            long time = MapUtils.getLongValue(fields, "time", 0);
            fields.remove("time");
            // The tags sub-map is passed to the point as it is.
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
            // Lowercasing lets plain messages and class names match alike. The order of the checks
            // matters: "SocketTimeoutException: connect timed out" contains both timeout and
            // connect and is reported as timeout.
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
        // The statement is sent as written, with the static dbName as its default database, and
        // its result is discarded.
        influxDB.query(new Query(sql, dbName));
    }

    /**
     * Replaces points by deleting the old ones and writing new ones. delTagList and timeList are
     * read by the same index, so timeList needs an entry for each delete.
     */
    public void updateByTag(RecordSet rs, List<Map<String, String>> delTagList, List<Long> timeList, List<Map<String, String>> tagsList, List<Map<String, Object>> fieldsList,
                            String database, String retentionPolicy, String measurement) {
        // Each delete is its own statement, and they all complete before the single batch write
        // below starts.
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
        // A tag set holding all five alarm keys is narrowed to its id alone; any other set must
        // match on every tag it contains.
        if (tagItem.containsKey("id") && tagItem.containsKey("entity_id") && tagItem.containsKey("alarm_id")
                && tagItem.containsKey("is_not") && tagItem.containsKey("alarm_type")) {
            //告警标签齐全时只按id删除
            filter.and(Filter.equal("id", tagItem.get("id")));
        } else {
            for (Map.Entry<String, String> entry : tagItem.entrySet()) {
                filter.and(Filter.equal(entry.getKey(), entry.getValue()));
            }
        }

        // The generic where builder quotes each tag name and string value; an empty tag map leaves
        // only where 1=1, which is refused just below.
        String whereSql = getWhereSqlByFilter(filter);
        if (whereSql.equals("where 1=1 ")) {
          throw new AppException("不允许不带条件删除数据");
        }
        // Deletion targets one exact timestamp: tags {device: d1} with time 1000 give delete FROM
        // m where 1=1 and "device" = 'd1' and time = 1000ms.
        whereSql += String.format("and time = %sms ", time);
        // The measurement name stays unqualified here; the Query carries the database the
        // statement runs against.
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
        // countField and groupByStr are inserted unchanged, e.g. count(current_value) as value ...
        // group by custom_property_id.
        String sql = getCountGroupSqlFromFilter(filter, database, retentionPolicy, measurement, countField, groupByStr);
        // Dispatched through rs.call to queryCommonGroupBySql, which keeps each series' tags as
        // the server returned them.
        return (List<Map<String, Object>>) rs.call("queryCommonGroupBySql", sql);
    }

    public  List<Map<String, Object>> queryCommonGroupBySql(RecordSet rs, String sql) {

        // The static dbName is the default database; the statement may still name a qualified
        // measurement.
        QueryResult results = influxDB.query(new Query(sql, dbName));

        QueryResult.Result oneResult = results.getResults().get(0);
        if (oneResult.getSeries() == null || oneResult.getSeries().size() == 0)
            return new ArrayList<>();

        List<Map<String, Object>> result = new ArrayList<>();
        for (QueryResult.Series series : oneResult.getSeries()) {
            // One entry per series, holding its tags map and a list of column-to-value rows;
            // unlike queryGroupBy, no tag is split or rewritten.
            Map<String, Object> resultItem = new HashMap<>();
            List<String> columns = series.getColumns();
            List<List<Object>> values = series.getValues();
            List<Map<String, Object>> resultByProperty = new ArrayList<>();

            Map<String, String> tags = series.getTags() ;
            // Tags are null when the statement has no group by, and are stored that way.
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
        // isDefault is unboxed here, so it must not be null. Policy p30 on mydb with duration 30d
        // and true gives CREATE RETENTION POLICY "p30" ON "mydb" DURATION 30d REPLICATION 1
        // DEFAULT.
        if (isDefault) sql += " DEFAULT";
        // Sent through rs.call to query; a statement like this returns no series, so the result is
        // ignored.
        rs.call("query", sql);
    }

    public void createRetentionPolicy(RecordSet rs, String policyName, String duration, int replication, Boolean isDefault) {
        // Forwards to createRetentionPolicyForDatabase through rs.call, always on the static
        // dbName.
        rs.call("createRetentionPolicyForDatabase",new Object[]{dbName, policyName, duration, isDefault});
    }


    public boolean existsRetentionPolicyForDatabase(RecordSet rs, String database, String policyName) {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        // Both the SHOW statement and the Query's default database name the chosen database.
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
            // The policy name sits in the first column of each row; the comparison is exact and
            // case-sensitive.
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
        // duration is inserted as written, e.g. 30d, and the replication factor is fixed at 1. A
        // blank policy name means autogen.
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
                // The text before the first 'h' is the hour count: 720h0m0s gives 720, which
                // integer division turns into 30 days, and 36h0m0s gives 1.
                int hourIndex = defaultRetention.indexOf("h");
                // A duration without an hour part, such as 0s, is skipped; if no other row
                // matches, the method ends with 0.
                if (hourIndex < 0) {
                    continue;
                }
                String hourStr = defaultRetention.substring(0, hourIndex);
                if (NumberUtils.isCreatable(hourStr)) {
                    return (Integer.parseInt(hourStr)) / 24;
                }
            }
        }
        // 0 also covers a missing policy, an empty result and an hour count that is not a number.
        return 0;
    }

    public List<Map<String, Object>> queryByFilterTimeList(RecordSet rs, Filter filter, String database, String retentionPolicy, String measurement, String propertyStr, int limit, int offset,List<Map<String, Object>> timeList) throws SQLException {
       // Without a frequency the Flux query returns raw points from each entity's windows, newest
       // first.
       return queryByFilterTimeListAndFrequency(rs, filter, database, retentionPolicy, measurement, propertyStr, limit, offset, timeList,null);

    }

    public List<Map<String, Object>> queryByFilterAndFrequency(RecordSet rs, Filter filter, String database, String retentionPolicy, String measurement, String propertyStr, int limit, int offset,String frequency) throws SQLException {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        if (StringUtils.isBlank(retentionPolicy)) {
            retentionPolicy = "autogen";
        }
        // propertyStr is the select list; with a frequency its current_value entry becomes
        // last(current_value) per bucket.
        String sql = getSqlFromFilter(filter, database, retentionPolicy, measurement, propertyStr, limit, offset,frequency);
        // Run through rs.call on query, which flattens every series into tag-plus-column rows.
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
        // No windows means nothing can match, so no client is opened and an empty list comes back
        // at once.
        if (CollectionUtils.isEmpty(timeList)) {
            return new ArrayList<>();
        }
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        // Entity and property ids come from the filter's custom_property_id conditions, and the
        // outer bounds from its time conditions.
        Tuple4<List,List,Long,Long> entityIdPropertyIds = getQueryParamsFilter(filter);
        List<String> entityIds = entityIdPropertyIds.getItem1();
        List<String> customPropertyIds = entityIdPropertyIds.getItem2();
        Long startTime = entityIdPropertyIds.getItem3();
        Long endTime = entityIdPropertyIds.getItem4();

        // One Flux clause per entity that has windows; the clauses are OR-ed together in the
        // filter below.
        List<String> entityIdCustomPropertyIdCondition = getFluxConditionByTimeList(entityIds, customPropertyIds, timeList);


        InfluxDBClient client = null;
        String query = null;
        try {
            // A fresh v1-compatible client per call, reading bucket dbName/autogen; it is closed
            // in finally whether the query succeeds or not.
            client = InfluxDBClientFactory.createV1(dbUrl, dbUsername,
                    StringUtils.defaultString(dbPassword).toCharArray(),
                    dbName,
                    "autogen");
            String measurementFilter =String.format("r._measurement ==\"%s\"",measurement);
            String filterCustomPropertyId = String.join(" or ", entityIdCustomPropertyIdCondition);
            // With a frequency, aggregateWindow keeps the last value of each window of that
            // length, and fill(usePrevious: true) gives empty windows the preceding value.
            if(StringUtils.isNotBlank(frequency)){
                query = String.format("from(bucket: \"%s/%s\") |> range(start: %s, stop: %s) |> filter(fn:(r) => %s and (%s) ) |> sort(columns:[\"time desc\"]) |> aggregateWindow(every: %s, fn: last)|> fill(usePrevious: true)|> drop(columns: [\"_start\",\"_stop\",\"_measurement\"]) |> limit(n:%s,offset:%s)",
                        dbName, "autogen",startTime/1000, endTime/1000, measurementFilter, filterCustomPropertyId,frequency, limit,offset);
            }else{
                // Flux limit() pages each table separately, so limit and offset apply per series
                // rather than across the whole result.
                query = String.format("from(bucket: \"%s/%s\") |> range(start: %s, stop: %s) |> filter(fn:(r) => %s and (%s) ) |> sort(columns:[\"time desc\"]) |> drop(columns: [\"_start\",\"_stop\",\"_measurement\"]) |> limit(n:%s,offset:%s)",
                        dbName, "autogen",startTime/1000, endTime/1000, measurementFilter, filterCustomPropertyId, limit,offset);
            }

            List<FluxTable> tables = client.getQueryApi().query(query);

            // Table parsing is handed to the iiot_influxdb_flux model's parseFluxList, which
            // receives the tables as its only argument.
            return (List<Map<String, Object>>) rs.getMeta().get("iiot_influxdb_flux", new String[0]).call("parseFluxList", new Object[]{tables});
        } catch (Exception e) {
            // Failures are logged with the query text and fall through to the empty list returned
            // at the end.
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
        // Paging is always present: limit 20 and offset 40 give LIMIT 20 OFFSET 40.
        String limitStr = String.format(" LIMIT %s OFFSET %s", limit, offset);


        // Newest points first, placed after any GROUP BY clause.
        String orderBy = "order by time desc ";

        //处理influx保留字段
        propertyStr = StringUtils.replace(propertyStr,",name,",",\"name\",");

        // The name quoting above touches name only where it stands between two commas:
        // time,name,current_value becomes time,"name",current_value, while a first or last name is
        // left as it is.
        if(StringUtils.isNotBlank(frequency)){
            //如果有频率功能 ，就需要分组
            propertyStr =  propertyStr.replace("current_value","last(current_value) as current_value");
            // frequency 1m gives GROUP BY time(1m),custom_property_id fill(previous), and the
            // select list's current_value has become last(current_value) as current_value.
            String groupByTimeStr = String.format(" GROUP BY time(%s),%s fill(previous)",frequency,"custom_property_id");
            // Clause order is select, from, where, group by, order by, then paging, as InfluxQL
            // expects.
            return String.format("SELECT %s FROM %s %s %s %s %s", propertyStr, finalMeasurement, whereSql,groupByTimeStr,orderBy, limitStr);

        }

        return String.format("SELECT %s FROM %s %s %s %s", propertyStr, finalMeasurement, whereSql,orderBy, limitStr);
    }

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
                            // Field names are double-quoted and strings single-quoted: name =
                            // O'Brien becomes and "name" = 'O\'Brien'.
                            whereSql.append(String.format("and %s %s '%s' ", quoteIdentifier(field), op,
                                    escapeStringLiteral((String) value)));
                        } else {
                            whereSql.append(String.format("and %s %s %s ", quoteIdentifier(field), op, value));
                        }
                        break;
                    case "in":
                        // The value must be a List of strings; each entry is regex-escaped before
                        // it is anchored.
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
        // Each timeList entry needs an entity_id plus Long start_time and end_time; entities
        // without an entry add nothing to the count.
        List<String> entityIdCustomPropertyIdCondition = getFluxConditionByTimeList(entityIds, customPropertyIds, timeList);
        InfluxDBClient client = null;
        try {
            // init influxdb client
            client = InfluxDBClientFactory.createV1(dbUrl, dbUsername, StringUtils.defaultString(dbPassword).toCharArray(), dbName, "autogen");
            // The measurement is escaped so a quote in the name cannot end the Flux string
            // literal.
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
                    // Time bounds must arrive as Long values; another number type fails the cast.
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

    /**
     * Applies the same condition rules as getWhereSqlByFilter, written out here in full.
     * countField goes into count() unchanged: for current_value on measurement m the result starts
     * SELECT count(current_value) FROM db.autogen.m where 1=1.
     */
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
                        String ps = valueList.stream().map(p -> "^" + escapeRegexLiteral(p) + "$").collect(Collectors.joining("|"));
                        whereSql.append(String.format("and %s=~/%s/ ", quoteIdentifier(field), ps));
                        break;
                    default:
                        throw new AppException(String.format("不支持的逻辑符号:%s", op));
                }
            }
        }
        return String.format("SELECT count(%s) FROM %s %s", countField, measurement, whereSql);
    }

    /**
     * Uses the shared where builder. groupByStr and countField are inserted verbatim.
     */
    private String getCountGroupSqlFromFilter(Filter filter, String database, String retentionPolicy,
                                              String measurement, String countField, String groupByStr) {
        measurement = String.format("%s.%s.%s", database, retentionPolicy, measurement);
        String whereSql = getWhereSqlByFilter(filter);
        // countField current_value with groupByStr custom_property_id gives SELECT
        // count(current_value) as value FROM db.autogen.m where 1=1 ... group by
        // custom_property_id.
        return String.format("SELECT count(%s) as value FROM %s %s group by %s ", countField, measurement, whereSql, groupByStr);
    }

    /**
     * This builder has no "like" case, so a like condition throws AppException.
     */
    private String getGroupSqlFromFilter(Filter filter, String database, String retentionPolicy,
                                         String measurement, long beforeTime, String groupBy, String interval) {
        // Database and policy arrive already defaulted by queryGroupByFilter, the method that
        // calls this builder.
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
                // Filter time conditions are written raw in milliseconds, apart from the
                // beforeTime cutoff added at the end.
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
                        String ps = valueList.stream().map(p -> "^" + escapeRegexLiteral(p) + "$").collect(Collectors.joining("|"));
                        whereSql.append(String.format("and %s=~/%s/ ", quoteIdentifier(field), ps));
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
            // Entries are selected by a String entity_id equal to the id; other entries are
            // ignored for this entity.
            List<Map<String, Object>> timeByEntity = timeList.stream().filter(bean -> entityId.equals(bean.get("entity_id"))).collect(Collectors.toList());
            if (timeByEntity.size() == 0) {
                continue;
            }

            List<String> entityCustomPropertyIds = new ArrayList<>();
            for (String customPropertyId : customPropertyIds) {
                // Exact comparisons rather than a regex: entity 7 with property a gives
                // r.custom_property_id == "7_a".
                entityCustomPropertyIds.add(String.format("r.custom_property_id == \"%s\"", escapeFluxString(entityId + "_" + customPropertyId)));
            }
            String entityIdCustomPropertyIdCondition = String.join(" or ", entityCustomPropertyIds);
            List<String> entityIdTimeList = new ArrayList<>();
            for (Map<String, Object> timeItem : timeByEntity) {
                // start_time and end_time must be Long millisecond values; DateUtil.toUtcStr
                // converts each before it is inserted.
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
            // Per entity: ((id tests) and (window tests)), so a point counts only when both its id
            // and its time belong to that entity.
            String entityIdCondition = String.format("((%s) and (%s))", entityIdCustomPropertyIdCondition,
                    timeCondition);
            result.add(entityIdCondition);
        }
        return result;
    }

    private String getAggregationSql(String database, String retentionPolicy, String measurement, String method, String field,
                                     List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        // Passes a null timeList, so the overload below builds the anchored id regex rather than
        // per-entity window clauses.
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
        // Method max with field current_value gives max(current_value); the result column is named
        // value.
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
        // The static dbName is the default database for the statement.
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
            // Rows of all series are appended into one flat list, in the order the series arrived.
            result.addAll(resultByProperty);
        }
        return result;
    }

    /**
     * Expects series grouped by custom_property_id. A series without that tag makes indexOf throw
     * NullPointerException.
     */
    private List<Map<String, Object>> queryGroupBy(String sql) {
        // The static dbName is the default database; the builders pass fully qualified
        // measurements anyway.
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
            // 12_temp gives entity 12 and property temp; 12_temp_a gives 12 and temp_a, since only
            // the first underscore splits.
            String entityId = tagStr.substring(0, eIndex);
            String propertyId = tagStr.substring(eIndex + 1);
            // Rewrites the series' own tag map: custom_property_id now holds only the property
            // part, and entity_id is added.
            tags.put("entity_id",entityId);
            tags.put("custom_property_id",propertyId);
            // Each output entry holds the rewritten tags map and a list of column-to-value rows,
            // one per point or bucket.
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
        // MapUtils converts text as well: "42" under device_tag_value_int becomes 42, and a Double
        // 42.7 is narrowed to 42 through intValue.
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
                // The empty policy becomes autogen inside getAggregationSql, and the database is
                // the static dbName set by init.
                String sql = getAggregationSql(dbName, "", measurement, "max", "current_value", entityIds, customPropertyIds, startTime, endTime);
                List<Map<String, Object>> groupResult = queryGroupBy(sql);
                installAggregationResult(groupResult, result, startTime);
            }
            return result;
        } catch (Exception e) {
            // Any exception drops rows already gathered from the other measurement and returns an
            // empty list.
            logger.error("influxdbStore 查询max异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}", rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }

    /**
     * 汇总聚合搜索
     */
    private void installAggregationResult(List<Map<String, Object>> groupResult, List<Map<String, Object>> result, Long startTime) {
        if (Objects.isNull(groupResult) || groupResult.isEmpty()) {
            return;
        }
        for (Map<String, Object> groupMap : groupResult) {
            // values and tags are the entries that queryGroupBy produced for one series.
            List<Map<String, Object>> values = (List<Map<String, Object>>) groupMap.get("values");
            if (values == null || values.size() == 0) {
                continue;
            }
            Map tagMap = (Map<String, Object>) groupMap.get("tags");
            for (Map<String, Object> valueItem : values) {
                Map<String, Object> tempMap = new HashMap<>();
                // Column values are copied first and tags second, so a tag wins over a column with
                // the same name.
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
                // Same flow as max with min(); only the int and double measurements are queried.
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
                // mean is InfluxQL's average function; avg is only this service's name for it.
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
                // sum() per pair over the window, on the int and double measurements only.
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
                // first() is queried on strings and booleans too, so all four value measurements
                // are read.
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
                // middle is served by InfluxQL median() over int and double values.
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
                // last() keeps the newest good-quality value per pair, searched in all four value
                // measurements.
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
        // A null measurement makes the count cover all four measurements; the field counted is ts,
        // not current_value.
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
                // getAggregationSql rewrites discount as count(distinct(current_value)), the
                // number of different values per pair.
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
                // distinct() yields one row per different value; installAggregationResult then
                // stamps them all with startTime, so time no longer tells them apart.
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
        // A null timeList means the whole window counts for every entity.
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
                // spread() is max minus min per pair over the window.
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
        // Each point's value is computed by AdjacentUtils from the previous and current value of
        // its pair, according to the AdjacentType passed in.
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
        // Composes the stored tag form entityId_propertyId for every pair; two entities with three
        // properties give six ids.
        List<String> finalCustomPropertyIds = new ArrayList<>();
        for (String entityId : entityIds) {
            for (String customPropertyId : customPropertyIds) {
                String finalCustomPropertyId = entityId + "_" + customPropertyId;
                finalCustomPropertyIds.add(finalCustomPropertyId);
            }
        }
        // One page of raw points in ascending time, with limit and offset inserted as given.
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
            // The tag is split at its first underscore back into entity and property.
            int customPropertyIdIndex = customPropertyId.indexOf("_");
            resultItem.put("entity_id", customPropertyId.substring(0, customPropertyIdIndex));
            resultItem.put("custom_property_id", customPropertyId.substring(customPropertyIdIndex + 1));
            // The time text of the row is converted into a Long by DateUtil.utcStrToMillis before
            // it is returned.
            resultItem.put("time", DateUtil.utcStrToMillis(item.get("time").toString()));
            result.add(resultItem);
        }
        return result;
    }

    @SDK.MethodService(description = "相邻和、差、积、变化率，分页查询")
    public List<String> getAdjacentMeasurements(RecordSet rs) {
        // The same two numeric measurements that adjacentData pages through.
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
            // Measurements come from a HashSet, so which one is paged first is not fixed; the
            // previous-value map is shared by both.
            for (String measurement : measurements) {
                // Pages of 5000 rows: 12000 rows take offsets 0, 5000 and 10000, and the third
                // page of 2000 rows stops the loop.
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
                        // current_value must be numeric text; anything else throws and the catch
                        // returns an empty list.
                        Double currentValue = Double.parseDouble(item.get("current_value").toString());
                        Map<String, Object> resultItem = new HashMap<>();
                        // A pair with no earlier value passes null as the previous value.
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
        // Thirty days back from startTime: a startTime of 5,000,000,000 gives 2,408,000,000.
        Long beforeOneMonth = startTime - 2592000000L;
        // Calls last on this instance directly rather than through rs.call.
        List<Map<String, Object>> lastData = last(rs, entityIds, customPropertyIds, beforeOneMonth, startTime);
        if (lastData != null) {
            for (Map<String, Object> dataItem : lastData) {
                if (dataItem.get("value") == null) {
                    continue;
                }
                // Rebuilds the stored tag form entityId_propertyId so keys match the
                // custom_property_id of raw query rows.
                String finalCustomPropertyId = dataItem.get("entity_id") + "_" + dataItem.get("custom_property_id");
                Double value = Double.parseDouble(dataItem.get("value").toString());
                preCustomPropertyIdValue.put(finalCustomPropertyId, value);
            }
        }
        return preCustomPropertyIdValue;
    }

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
        // Ascending time is what the adjacent calculations need, since each row is compared with
        // the row before it.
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
            // a.b/c becomes a\.b\/c; letters, digits and '_' pass unchanged.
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
        // interval is a number of seconds: 300 yields five-minute buckets.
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
        // count also reads the string and boolean measurements.
        return aggregationByTime(rs, "count", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "spreadByTime按时间间隔极差值")
    public List<Map<String, Object>> spreadByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Integer interval, Long startTime, Long endTime) {
        return aggregationByTime(rs, "spread", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "discountByTime按时间间隔去重计数值")
    public List<Map<String, Object>> discountByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Integer interval, Long startTime, Long endTime) {
        // discount is replaced by count(distinct(current_value)) inside aggregationByTime.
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
        // The condition's field names serve as the property ids for both reads below.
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
                // Each last row already carries entity_id, custom_property_id and value from
                // installAggregationResult.
                propertyStateList.addAll(lastPropertyData);
            }
            // state returns each state start with its duration inside the window.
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
        // The condition, the combined rows and endTime go to the iiot_poland model's
        // parsePolandList, whose list is treated below as windows with start_time and end_time.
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
     * The condition-filtered variants pass Flux's names: avg is sent as mean, middle as median and
     * standard as stddev.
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
        return aggByTimeList(rs, "mean", entityIds, customPropertyIds, startTime, endTime, timeList);
    }

    @SDK.MethodService(description = "firstByTimeList查询条件滤波首条值")
    public List<Map<String, Object>> firstByTimeList(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> timeList) {
        // first and last also read string and boolean series; aggByTimeList adds those
        // measurements for them.
        return aggByTimeList(rs, "first", entityIds, customPropertyIds, startTime, endTime, timeList);
    }

    @SDK.MethodService(description = "lastByTimeList查询条件滤波最后一条值")
    public List<Map<String, Object>> lastByTimeList(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> timeList) {
        return aggByTimeList(rs, "last", entityIds, customPropertyIds, startTime, endTime, timeList);
    }

    @SDK.MethodService(description = "spreadByTimeList查询条件滤波极差值")
    public List<Map<String, Object>> spreadByTimeList(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> timeList) {
        // Flux spread() is max minus min of each table.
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
        // Flux has no variance(): the square of stddev()
        List<Map<String, Object>> result = aggByTimeList(rs, "stddev", entityIds, customPropertyIds, startTime, endTime, timeList);
        // Flux stddev() defaults to the sample deviation, so squaring gives the sample variance: a
        // stddev of 3 becomes 9.0.
        result.stream().filter(row -> row.get("value") instanceof Number)
                .forEach(row -> row.put("value", Math.pow(((Number) row.get("value")).doubleValue(), 2)));
        return result;
    }

    @SDK.MethodService(description = "standardByTimeList查询条件滤波极标准差值")
    public List<Map<String, Object>> standardByTimeList(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> timeList) {
        // Returned as parsed, without the squaring that varianceByTimeList applies.
        return aggByTimeList(rs, "stddev", entityIds, customPropertyIds, startTime, endTime, timeList);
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

        // Per-entity id and window clauses, OR-ed together into the row filter below.
        List<String> entityIdCustomPropertyIdCondition = getFluxConditionByTimeList(entityIds, customPropertyIds, timeList);
        InfluxDBClient client = null;
        String query = null;
        try {
            // A null dbPassword is passed on as an empty password.
            client = InfluxDBClientFactory.createV1(dbUrl, dbUsername, StringUtils.defaultString(dbPassword).toCharArray(), dbName, "autogen");
            List<String> measurementFilterList = new ArrayList<>();
            for (String measurement : measurements) {
                // The measurements are OR-ed into one predicate, so a single query covers every
                // selected value type.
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
        // Reached only after a failure, when result is still the empty list.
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

            // These four make sense for strings and booleans as well, so those measurements are
            // added.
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
            // method is validated before use, and discount is swapped for the distinct count
            // afterwards.
            String methodField = String.format("%s(current_value)", requireFunctionName(method));

            if ("discount".equals(method)) {
                methodField = "count(distinct(current_value))";
            }
            for (String measurement : measurements) {
                // The empty policy becomes autogen, e.g. mydb.autogen.device_tag_value_int.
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
                        // The bucket time text is reformatted by DateUtil.formatHistoryTz; only
                        // time and value are taken from each row.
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
        // Entity 1 with property a gives custom_property_id=~/^1_a$/.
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
        // A named measurement narrows the count to that one; count() passes null and so reads all
        // four.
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

            // Every count row is stamped with startTime and carries entity_id and
            // custom_property_id from the tags.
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
        // The distinct values found in the window are the states tracked below, one stateCount
        // column each.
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

        // All four measurements are OR-ed, since a state may be stored in any value type.
        String measurementFilter = String.join(" or ", measurementList);

        InfluxDBClient client = null;
        String sql = null;
        try {
            // One client serves every part query and is closed in finally.
            client = InfluxDBClientFactory.createV1(dbUrl, dbUsername, StringUtils.defaultString(dbPassword).toCharArray(), dbName, "autogen");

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

            // Walks the requested pairs in order; a pair with no distinct values had no
            // good-quality data in the window and gets no column.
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
                            // Numbers and booleans go in bare, e.g. 1.5 or true, so r._value is
                            // compared with its native type.
                            rValue = value.toString();
                        }
                        // Dots are replaced so a value like 1.5 gives column col_e1_p_1_5. String
                        // values keep their quotes, escaped.
                        String countCol = escapeFluxString(("col_" + entityIdCustomPropertyId + "_" + rValue).replace(".", "_"));
                        // For pair e1_p and value 1 this appends |> stateCount(fn:(r) =>
                        // r._field=="current_value" and r.custom_property_id == "e1_p" and
                        // r._value==1,column: "col_e1_p_1").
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
                // Keeps only rows where one of this part's counters is 1, the first row of a run.
                String countColFilter = String.join(" or ", countColListPart);
                String filterCustomPropertyId = String.join(" or ", customPropertyIdPart);

                String filterTimeList = "";
                // With windows, a further clause keeps only points inside each entity's windows;
                // it covers all requested entities, not just this part's.
                if (timeList != null && timeList.size() > 0) {
                    List<String> entityIdCustomPropertyIdCondition = getFluxConditionByTimeList(entityIds, customPropertyIds, timeList);
                    String filterCustomPropertyIdTime = String.join(" or ", entityIdCustomPropertyIdCondition);
                    filterTimeList = String.format("and (%s) ", filterCustomPropertyIdTime);
                }

                // Shape: from, range in seconds, a filter on measurement, id, windows and field,
                // then the stateCount steps, then the state-start filter.
                sql = String.format("from(bucket: \"%s/%s\") |> range(start: %s, stop: %s) |> filter(fn:(r) => (%s) and (%s) %s and r._field==\"current_value\") %s |> filter(fn:(r)=>(%s)) ",
                        dbName, "autogen", startTime / 1000, endTime / 1000, measurementFilter, filterCustomPropertyId, filterTimeList, stateCountBuilderPart, countColFilter);

                List<FluxTable> tables = client.getQueryApi().query(sql);
                // endTime bounds the duration of the last state in each series.
                List<Map<String, Object>> partResult = getStateResultByFlux(tables, endTime);
                if (partResult.size() > 0) {
                    // Part results are appended in part order; they are not merged or re-sorted
                    // across parts.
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
     * Escapes every regex metacharacter and '/', which delimits InfluxQL regex literals.
     */
    private static String escapeInfluxRegex(String value) {
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            // a.b(c) becomes a\.b\(c\); '_' and other characters not in the list pass unchanged.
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
                // custom_property_id must be present on each record, because toString is called on
                // it.
                String customPropertyId = valuesByRecord.get("custom_property_id").toString();
                Object value = valuesByRecord.get("_value");
                // _time arrives as an Instant and is kept as epoch milliseconds.
                Instant timeInstant = (Instant) valuesByRecord.get("_time");
                Long time = timeInstant.toEpochMilli();
                Map<String, Object> customPropertyValueItem = new HashMap<>();
                customPropertyValueItem.put("time", time);
                customPropertyValueItem.put("value", value);
                List<Map<String, Object>> stateList = null;
                // Records are gathered per tag value across all tables.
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
            // Split at the first underscore: e1_temp_a gives e1 and temp_a.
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
                // The record's own map is reused and receives entity, property and duration.
                currentMap.put("entity_id", entityId);
                currentMap.put("custom_property_id", customPropertyId);
                currentMap.put("duration", duration);
                result.add(currentMap);
            }
        }
        return result;
    }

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
            // first(current_value) without grouping returns one row whose time is the oldest point
            // of that measurement.
            String sql = String.format("select first(current_value)  from %s ", finalMeasurement);
            List<Map<String, Object>> temps = null;
            try {
                // Called through rs.call on query; on a failure the measurement is only logged and
                // skipped.
                temps = (List<Map<String, Object>>) rs.call("query", new Object[]{sql});
            } catch (Exception e) {
                logger.error("获取数据最早时间超时，sql:{}", sql);
            }
            if (CollectionUtils.isEmpty(temps)) {
                continue;
            }
            for (Map<String, Object> temp : temps) {
                Object timeObj = temp.get("time");
                // The time text is turned into a Long by DateUtil.utcStrToMillis.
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
                // entity_id may be any object; its text becomes the map key.
                String entityId = entityIdTime.get("entity_id").toString();
                Long startTimeByCondition = (Long) entityIdTime.get("start_time");
                Long endTimeByCondition = (Long) entityIdTime.get("end_time");
                List<Tuple<Long, Long>> timeTupleByEntity = new ArrayList<>();
                // Windows are collected per entity, so several ranges for one entity all apply.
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
                    // The query covers the whole startTime..endTime span; per-entity windows are
                    // applied in memory below.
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
                        String[] entityIdCustomPropertyIdPart = entityIdCustomPropertyId.split("_", 2);
                        String entityId = entityIdCustomPropertyIdPart[0];
                        String customPropertyId = entityIdCustomPropertyIdPart[1];
                        List<Tuple<Long, Long>> entityTimeList = entityIdTimeMap.get(entityId);
                        Long timeByItem = DateUtil.utcStrToMillis(item.get("time").toString());
                        // Points outside the entity's windows are skipped and do not change the
                        // previous value.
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
            // SHOW MEASUREMENTS runs in the caller's database, which may differ from the
            // configured one.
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
                // Each row's name column holds one measurement.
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
                // SHOW DATABASES rows carry the database name in the name column.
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
            // tableName goes through quoteIdentifier: cpu gives SHOW TAG KEYS FROM "cpu".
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
            // SHOW FIELD KEYS rows hold fieldKey and fieldType, which toSchema maps to column name
            // and data type.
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
            // fields and columns describe the schema table itself and are the same for every
            // measurement.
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
     * Opens a new connection from a config record, using the shared CLIENT builder for its
     * timeouts; the caller owns it and closes it.
     */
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
            // Any failure, including an unsupported connect_type, surfaces as one AppException
            // wrapping the cause.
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

    /**
     * A row {fieldKey: current_value, fieldType: float} becomes COLUMN_NAME current_value and
     * DATA_TYPE float, plus the empty columns.
     */
    private List<Map<String, Object>> toSchema(List<Map<String, Object>> rowList) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> row : rowList) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<String, Object> entry : row.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                // Tag rows supply tagKey and the tagType that getSchema added; field rows supply
                // fieldKey and fieldType.
                if ("tagKey".equals(key) || "fieldKey".equals(key)) {
                    map.put("COLUMN_NAME", value);
                }
                if ("tagType".equals(key) || "fieldType".equals(key)) {
                    map.put("DATA_TYPE", value);
                }
            }
            // These schema columns have no InfluxDB counterpart and are set to empty strings.
            map.put("IS_NULLABLE", "");
            map.put("CHARACTER_MAXIMUM_LENGTH", "");
            map.put("COLUMN_KEY", "");
            map.put("COLUMN_COMMENT", "");
            result.add(map);
        }
        return result;
    }

    private List<Map<String, Object>> getSchemaColumnsMap() {
        // getColumns keeps insertion order, so the columns list follows that order.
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
            // COLUMN_NAME gives the id iiot_influxdb.COLUMN_NAME@Property.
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
        // A new LinkedHashMap on each call keeps the display order fixed and gives each caller its
        // own copy.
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
            // mydb, cpu, limit 10 and offset 0 give SELECT * FROM "mydb"."autogen"."cpu" LIMIT 10
            // OFFSET 0.
            String previewSQL = String.format("SELECT * FROM %s.%s.%s LIMIT %d OFFSET %d",
                    quoteIdentifier(database), quoteIdentifier("autogen"), quoteIdentifier(tableName), limit, offset);
            QueryResult results = influxDB.query(new Query(previewSQL, database));
            QueryResult.Result oneResult = results.getResults().get(0);
            if (oneResult.getSeries() == null || oneResult.getSeries().size() == 0) {
            } else {
                // Only the first series is turned into rows.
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
            // count(*) returns one count_<field> column per field.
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
                // The value under the first non-time key found is returned, or 0 when there is no
                // row.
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
            // Every ';' is removed so the text stays one statement.
            sql = sql.replaceAll(";", "");
            List<Map<String, Object>> rowList = new ArrayList<>();
            Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
            influxDB = createConnection(dbConfigMap);
            // Append paging only when the query does not already define it
            Pattern pattern = Pattern.compile("\\b(limit|offset)\\b", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(sql);
            // With the defaults, SELECT * FROM m becomes SELECT * FROM m LIMIT 1000 OFFSET 0; text
            // that already holds limit or offset as a word is left alone.
            if (!matcher.find()) {
                sql += String.format(" LIMIT %d OFFSET %d", limit, offset);
            }
            QueryResult results = influxDB.query(new Query(sql, database));
            // Only the first statement and its first series are returned.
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
            // Wraps the statement as a subquery: SELECT * FROM m gives SELECT count(*) FROM
            // (SELECT * FROM m).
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
        // Asks for one row more than the cap to detect overflow; a statement without its own limit
        // runs with LIMIT 200001 OFFSET 0.
        List<Map<String, Object>> queryMapList = customQuery(rs, dbConfigId, database, sql, max_limit + 1, 0);
        if (CollectionUtils.isEmpty(queryMapList)) {
            throw new AppException("未查询到相关数据");
        }
        // Over the cap, a notice is stored under a key built from requestId through redis_utils
        // setString with 120, and the list is cut to the first 200000 rows.
        if (queryMapList.size() > max_limit) {
            RecordSet redisRs = rs.getMeta().get("redis_utils");
            String key = String.format("iiot:tempmsg:exportToExcel:%s", requestId);
            String msg = "当前连接数据库类型，仅支持导出最新的20万条数据";
            redisRs.call("setString", new Object[]{key, msg, 120L});
            queryMapList = queryMapList.stream().limit(max_limit).collect(Collectors.toList());
        }
        Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<>();
        exportDatas.put("结果", queryMapList);
        // The iiot_importexportexcel model's fileExport receives one sheet named 结果 and a file
        // name from the current time in milliseconds.
        rs.getMeta().get("iiot_importexportexcel").call("fileExport", new Object[]{exportDatas,
                System.currentTimeMillis() + ".xlsx"});
    }

    public String getDatabase(RecordSet rs) {
        // The static name set by init, or null before init runs.
        return dbName;
    }

    private static String quoteIdentifier(String identifier) {
        // String.valueOf turns a null identifier into the text null before quoting.
        String value = String.valueOf(identifier);
        // Backslashes are doubled before quotes are escaped: my"db becomes "my\"db".
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private String getDbName (Map<String, Object> dbConfigMap) {
        String connectType = MapUtils.getString(dbConfigMap, "connect_type");
        // A blank connect_type reads the database entry here.
        if ("ip".equals(connectType) || StringUtils.isBlank(connectType)) {
            return MapUtils.getString(dbConfigMap, "database");
        }
        if ("http".equals(connectType)) {
            String url = MapUtils.getString(dbConfigMap, "url");
            // The HTTP form takes the name from the URL only.
            return DbUtils.getDbNameFromInfluxdbHttpUrl(url);
        }
        throw new AppException("不支持的connectType：" + connectType);
    }
}
