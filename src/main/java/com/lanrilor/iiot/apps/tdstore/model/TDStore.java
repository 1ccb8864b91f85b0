/*
 * Persists and reads industrial time-series values in TDengine as an SDK data model. init turns a
 * connection config into a REST JDBC URL, creates the database when it is missing, and leaves one
 * static connection that queries, DDL and text-built inserts run on; query retries after a
 * "Connection reset" by reopening that connection. Writes take three routes: multi-table INSERT
 * text (batchInsert, insert), a WebSocket prepared batch bound from a cached DESCRIBE of the
 * supertable (batchInsert2), or a gzipped JSON POST to a proxy when the system configuration
 * enables it. Reads build SQL from Filter conditions or from entity and property id lists; the
 * stored custom_property_id is entityId + "_" + propertyId, and results are split back at the
 * first underscore. The aggregation services loop over fixed value tables (device_tag_value_int,
 * _double, _string, _boolean) and merge their rows into flat maps.
 */
package com.lanrilor.iiot.apps.tdstore.model;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.gaussdbstore.common.AdjacentType;
import com.lanrilor.iiot.apps.gaussdbstore.common.AdjacentUtils;
import com.lanrilor.iiot.apps.gaussdbstore.common.DateUtil;
import com.lanrilor.iiot.apps.gaussdbstore.common.KeyLogUtils;
import com.lanrilor.iiot.apps.tdstore.common.Column;
import com.lanrilor.iiot.apps.tdstore.common.CommonUtils;
import com.lanrilor.iiot.apps.tdstore.common.ConnectTypeEnums;
import com.lanrilor.iiot.apps.tdstore.common.FilterUtils;
import com.lanrilor.iiot.apps.tdstore.common.GzipHelper;
import com.lanrilor.iiot.apps.tdstore.common.HttpUtil;
import com.lanrilor.iiot.apps.tdstore.common.MeasurementType;
import com.lanrilor.iiot.apps.tdstore.common.QualityEnum;
import com.lanrilor.iiot.apps.tdstore.common.TDStoreConstant;
import com.lanrilor.iiot.apps.tdstore.common.TDengineDataType;
import com.lanrilor.iiot.apps.tdstore.utils.DbUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers the class with the SDK as the data model iiot_tdengine under time_series_store, and
 * methods tagged MethodService are exposed by the names shown. Several methods below reach query,
 * last, state and createRetentionPolicyForDatabase through rs.call by name instead of calling them
 * directly.
 */
@SDK.Model(
        name = "iiot_tdengine",
        parent = "time_series_store",
        type = SDK.Model.ModelType.Data,
        displayName = "Tdengine工业数据库存储操作"
)
public class TDStore extends Model {
    private static final Logger logger = LoggerFactory.getLogger(TDStore.class);

    /**
     * The one connection shared by all instances and threads. init opens it on the REST driver and
     * initAgainConn replaces it. Every statement except batchInsert2's WebSocket batch and
     * testConnection's own probe runs on it, so it is null until init opens it.
     */
    static Connection conn = null;

    /**
     * Base URI for the gzip proxy, set from the tdstore_proxy_url system setting by init or
     * directly by setProxyUrl. batchInsert2 resolves an absolute path against it, so any path this
     * URI carries is replaced.
     */
    static String proxyUrl = null;

    /**
     * True only when the tdstore_proxy_url_is_enable setting is exactly the text "true"; "TRUE" or
     * " true" leave it false. When true, batchInsert2 takes the proxy path.
     */
    static boolean isEnableProxyUrl = false;

    /**
     * Full REST JDBC URL including "/dbName". batchInsert2 derives its WebSocket URL by swapping
     * TAOS-RS for TAOS-WS, so that path needs this URL to carry the TAOS-RS prefix.
     */
    static String dbUrl = null;

    /**
     * Credentials kept from init for reconnects and for the per-call WebSocket connections opened
     * in batchInsert2.
     */
    static String dbUsername = null;

    static String dbPassword = null;

    /**
     * Database used whenever a caller passes a blank database. It is also the fixed target of
     * batchInsert2, the aggregation services and getQuerySql.
     */
    static String dbName = null;

    /**
     * Cache for getFirstTime. 0 also means "not computed", so while every value table is empty
     * each call queries again.
     */
    private static Long dbFirstTime = 0L;

    /**
     * Maps a supertable name to its DESCRIBE columns in server order, and batchInsert2 binds
     * placeholders in that order. init clears the map and alterTable removes the altered table, so
     * a schema change is read again on the next write. Keys carry no database name.
     */
    private static final ConcurrentHashMap<String, List<Column>> STABLE_2_COLUMNS_MAP = new ConcurrentHashMap<>();

    /**
     * Accepts a bare identifier such as custom_property_id, or one wrapped in backquotes such as
     * `state`. Names with spaces, dots, quotes or operators do not match, and checkFieldName
     * refuses them before they reach SQL text.
     */
    private static final Pattern FIELD_NAME_PATTERN = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*|`[A-Za-z_][A-Za-z0-9_]*`");

    /**
     * Connects using dbConfigMap and stores the outcome in the static fields. connect_type
     * defaults to the JDBC value. IP mode builds the URL from ip, port and database; JDBC mode
     * takes url and appends "/" plus database when the URL names none. Proxy settings come from
     * the iiot_system_configuration model. It connects to information_schema first so that a
     * missing database can be created, then reopens on the full URL. Any failure is logged with
     * the password masked and rethrown.
     */
    @SDK.MethodService(name = "init", description = "初始化")
    public void init(RecordSet rs, Map<String, Object> dbConfigMap) throws Exception {
        // Stays null until the connection is up, so a failure message reports null rather than a
        // half-built string.
        String connectStr = null;
        try {
            String strConnectType = MapUtils.getString(dbConfigMap, "connect_type");
            if (StringUtils.isBlank(strConnectType)) {
                strConnectType = ConnectTypeEnums.JDBC.getV();
            }
            ConnectTypeEnums connectType = ConnectTypeEnums.of(strConnectType);

            if (ConnectTypeEnums.IP.equals(connectType)) {
                String dbIp = MapUtils.getString(dbConfigMap, "ip");
                int dbPort = MapUtils.getIntValue(dbConfigMap, "port");
                dbName = MapUtils.getString(dbConfigMap, "database");
                dbUrl = String.format("jdbc:TAOS-RS://%s:%d/%s", dbIp, dbPort, dbName);
            } else if (ConnectTypeEnums.JDBC.equals(connectType)) {
                dbUrl = MapUtils.getString(dbConfigMap, "url");
                // A database name found in the URL takes precedence over the database key.
                String strDbName = DbUtils.getDbNameFromJDBCUrl(dbUrl);
                if (StringUtils.isBlank(strDbName)) {
                    dbName = MapUtils.getString(dbConfigMap, "database");
                    dbUrl = dbUrl + "/" + dbName;
                } else {
                    dbName = strDbName;
                }
            } else {
                throw new AppException("不支持的ConnectType：" + connectType);
            }

            dbUsername = MapUtils.getString(dbConfigMap, "username");
            dbPassword = MapUtils.getString(dbConfigMap, "password");

            // proxy
            RecordSet sysConfigRs = rs.getMeta().get("iiot_system_configuration");
            String strIsEnableProxyUrl = (String) sysConfigRs.call("getByKey", "tdstore_proxy_url_is_enable");
            // If getByKey returns null for the flag, this equals call throws and init fails
            // through the catch below. Any text other than "true" leaves the proxy disabled.
            isEnableProxyUrl = strIsEnableProxyUrl.equals("true");
            String strProxyUrl = (String) sysConfigRs.call("getByKey", "tdstore_proxy_url");
            proxyUrl = strProxyUrl;

            // Loads the REST driver class so DriverManager can resolve the TAOS-RS URL.
            Class.forName("com.taosdata.jdbc.rs.RestfulDriver");
            Properties connProps = new Properties();
            // Connects to information_schema because the target database may not exist yet. The
            // 5000 ms HTTP connect timeout stays in connProps, so it also applies to the second
            // connection opened below.
            connProps.setProperty("dbname", "information_schema");
            connProps.setProperty("user", dbUsername);
            connProps.setProperty("password", dbPassword);
            connProps.setProperty("httpConnectTimeout", String.valueOf(5 * 1000));
            String dbUrlWithoutDb = dbUrl.replace("/" + dbName, "");
            conn = DriverManager.getConnection(dbUrlWithoutDb, connProps);

            // existsDB treats any error from SHOW CREATE DATABASE as absence.
            // createDBByClusterNodes uses IF NOT EXISTS, so an existing database misread as absent
            // is left as it is.
            if (!existsDB(rs, dbName)) {
                createDBByClusterNodes(rs, dbName);
            }
            // Closes the server-level connection and reopens on the full URL so later statements
            // run against the configured database. Table names elsewhere are still qualified with
            // dbName.
            conn.close();
            conn = DriverManager.getConnection(dbUrl, connProps);

            // The password is replaced by asterisks before the message is logged.
            connectStr = String.format("url=%s, username=%s, password=%s, proxy=%s", dbUrl, dbUsername, "******", strProxyUrl);
            String message = String.format("存储服务-->tdengine初始化完成: %s", connectStr);
            logger.info(message);
            KeyLogUtils.info(rs.getMeta().get("iiot_log_loki"), message);

            // Reached only after a successful connect, so schemas cached for an earlier database
            // are dropped once the new connection is in place.
            STABLE_2_COLUMNS_MAP.clear();
        } catch (Exception ex) {
            logger.error("=====================================tdengine无法连接=======================================");
            String message = String.format("存储服务-->连接异常，请检测配置: %s，异常信息: %s", connectStr, ex.getMessage());
            logger.error(message);
            KeyLogUtils.error(rs.getMeta().get("iiot_log_loki"), message);
            // The original exception is rethrown unchanged after logging.
            throw ex;
        }

    }

    /**
     * 设置执行的proxy url
     *
     * @param rs
     * @param url url
     */
    public void setProxyUrl(RecordSet rs, String url) {
        // Only the target changes. batchInsert2 still uses the proxy only if init found it
        // enabled.
        proxyUrl = url;
    }

    /**
     * Reads a supertable's columns with DESCRIBE, in server order, including the timestamp column
     * and the tag columns. Each Column gets field, type, length (0 when absent) and a note
     * normalised to exactly TAG or FIELD, so later checks can compare the note case-insensitively
     * against TAG. The database and table names are backquoted here.
     */
    private List<Column> getStableSchema(RecordSet rs, String measurement) throws Exception {
        List<Column> columns = new ArrayList<>();
        List<Map<String, Object>> rows = query(rs, String.format("DESCRIBE `%s`.`%s`", dbName, measurement));
        for (Map<String, Object> row : rows) {
            Column column = new Column();
            column.setField(MapUtils.getString(row, "field"));
            column.setType(MapUtils.getString(row, "type"));
            column.setLength(MapUtils.getInteger(row, "length", 0));
            // Any note other than TAG, in any letter case, becomes FIELD.
            column.setNote(MapUtils.getString(row, "note").equalsIgnoreCase("TAG") ? "TAG" : "FIELD");
            columns.add(column);
        }

        return columns;
    }

    /**
     * Returns the declared type of the qs column, or null when the table has none. batchInsert2
     * compares this with TINYINT to decide whether quality strings must become integers.
     */
    private String getQsColumnType(List<Column> columns) {
        for (Column column : columns) {
            if ("qs".equals(column.getField())) {
                return column.getType();
            }
        }
        return null;
    }

    /**
     * 重新连接服务
     */
    private void initAgainConn() {
        // Reopens the shared connection after query sees "Connection reset". Unlike init, it sets
        // dbname to the configured database and sets no HTTP connect timeout. Errors are only
        // logged, so the caller's retry runs on whatever conn holds afterwards.
        Properties connProps = new Properties();
        connProps.setProperty("dbname", dbName);
        connProps.setProperty("user", dbUsername);
        connProps.setProperty("password", dbPassword);
        try {
            // 关闭旧连接
            if (conn != null) {
                conn.close();
            }
            conn = DriverManager.getConnection(dbUrl, connProps);
        } catch (Exception ex) {
            logger.error("存储服务-->重新连接异常，请检测配置【{}】，异常信息：{}", dbUrl, ex.getMessage(), ex);
        }
    }

    /**
     * Reports whether the shared connection answers isValid; an SQLException reads as false. conn
     * must already have been set by init.
     */
    public boolean ping(RecordSet rs) {
        try {
            return conn.isValid(3000);
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * The database name chosen by init, or null before init has run.
     */
    public String getDatabase(RecordSet rs) {
        return dbName;
    }

    /**
     * Tests a candidate config without touching the static fields. It builds the URL as init does
     * but without a database path, opens its own REST connection to information_schema, runs
     * SELECT 1 and closes everything in finally. Returns (true, "") on success and (false,
     * message) on any exception, including an unsupported connect type. Only an error while
     * closing escapes as SQLException.
     */
    public Tuple<Boolean, String> testConnection(RecordSet rs, Map<String, Object> dbConfigMap) throws SQLException {
        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;
        try {
            String strConnectType = MapUtils.getString(dbConfigMap, "connect_type");
            if (StringUtils.isBlank(strConnectType)) {
                strConnectType = ConnectTypeEnums.JDBC.getV();
            }
            String connUrl = null;
            ConnectTypeEnums connectType = ConnectTypeEnums.of(strConnectType);

            if (ConnectTypeEnums.IP.equals(connectType)) {
                String ip = MapUtils.getString(dbConfigMap, "ip");
                int port = MapUtils.getIntValue(dbConfigMap, "port");
                // No database path is added, so the test checks reachability and credentials only.
                connUrl = String.format("jdbc:TAOS-RS://%s:%d", ip, port);
            } else if (ConnectTypeEnums.JDBC.equals(connectType)) {
                connUrl = MapUtils.getString(dbConfigMap, "url");
                // This local dbName shadows the static field, so the stored configuration is not
                // changed.
                String dbName = DbUtils.getDbNameFromJDBCUrl(connUrl);
                String database = StringUtils.isNotBlank(dbName) ? dbName : MapUtils.getString(dbConfigMap, "database");
                if (StringUtils.isNotBlank(database)) {
                    connUrl = connUrl.replace("/" + database, "");
                }
            } else {
                throw new AppException("不支持的ConnectType：" + connectType);
            }


            String connUsername = MapUtils.getString(dbConfigMap, "username");
            String connPassword = MapUtils.getString(dbConfigMap, "password");

            Class.forName("com.taosdata.jdbc.rs.RestfulDriver");
            Properties connProps = new Properties();
            connProps.setProperty("dbname", "information_schema");
            connProps.setProperty("user", connUsername);
            connProps.setProperty("password", connPassword);
            connProps.setProperty("httpConnectTimeout", String.valueOf(5 * 1000));
            connection = DriverManager.getConnection(connUrl, connProps);
            statement = connection.createStatement();
            resultSet = statement.executeQuery("SELECT 1");
            // A row from SELECT 1 shows the server executed a query. No row yields the failure
            // tuple.
            boolean isConnected = resultSet.next();
            if (!isConnected) {
                return new Tuple<>(false, "连接失败");
            }
            return new Tuple<>(true, "");
        } catch (Exception e) {
            logger.error("TDengine测试连通性失败", e);
            return new Tuple<>(false, e.getMessage());
        } finally {
            if (!Objects.isNull(resultSet)) {
                resultSet.close();
            }
            if (!Objects.isNull(statement)) {
                statement.close();
            }
            if (!Objects.isNull(connection)) {
                connection.close();
            }
        }
    }


    /**
     * Probes with SHOW CREATE DATABASE on the shared connection. Any exception, whether from a
     * missing database or a dead connection, reads as false. The name is inserted unquoted, unlike
     * in createDB.
     */
    public boolean existsDB(RecordSet rs, String dbName) {
        String sql = String.format("SHOW CREATE DATABASE %s", dbName);
        try (Statement stmt = conn.createStatement()) {
            stmt.executeQuery(sql);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * IF NOT EXISTS makes repeat calls harmless. A failure is logged and not thrown.
     */
    public void createDB(RecordSet rs, String dbName) {
        String sql = String.format("CREATE DATABASE IF NOT EXISTS `%s`", dbName);
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
        } catch (SQLException e) {
            logger.error("创建数据库失败", e);
        }
    }

    /**
     * Creates the database with a vgroup count chosen from how many rows SHOW DNODES returns. With
     * 0 or 1 node nothing is added and the server default applies; exactly 2 nodes add VGROUPS 8,
     * and 3 or more add VGROUPS 16. Example: three dnodes give CREATE DATABASE IF NOT EXISTS
     * `iiot` VGROUPS 16. Errors are only logged, so init carries on to the reconnect either way.
     */
    public void createDBByClusterNodes(RecordSet rs, String dbName) {
        String showDnodesSql = "SHOW DNODES";
        try (Statement stmt = conn.createStatement()) {
            // The result set is closed together with the statement at the end of the try.
            ResultSet resultSet = stmt.executeQuery(showDnodesSql);
            List<Map<String, Object>> rows = processResult(resultSet);
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE DATABASE IF NOT EXISTS `").append(dbName).append("`");
            // 集群节点数目为2，默认设置为8
            if (2 == rows.size()) {
                sb.append(" VGROUPS 8");
            } else if (rows.size() > 2) {
                sb.append(" VGROUPS 16");
            }

            logger.info("TDENGINE存储模型-->创建数据库SQL: {}", sb);
            stmt.execute(sb.toString());
        } catch (SQLException e) {
            logger.error("TDENGINE存储模型-->创建数据库失败", e);
        }
    }

    /**
     * Scans the catalogs reported by the driver's metadata and matches the name
     * case-insensitively. Errors are logged and read as false. The result depends on the driver
     * listing databases as catalogs.
     */
    public boolean dbExists(RecordSet rs, String dbName) {
        boolean result = false;
        try {
            DatabaseMetaData metaData = conn.getMetaData();
            // 获取所有的数据库名称
            ResultSet resultSet = metaData.getCatalogs();

            while (resultSet.next()) {
                String existingDatabaseName = resultSet.getString("TABLE_CAT");
                if (existingDatabaseName.equalsIgnoreCase(dbName)) {
                    result = true;
                    break;
                }
            }
        } catch (SQLException e) {
            logger.error("判断是否存在数据库失败：", e);
        }
        return result;
    }

    /**
     * Drops the database named by the argument, which need not be dbName. The name is inserted
     * unquoted, and a failure is only logged.
     */
    public void deleteDB(RecordSet rs, String dbName) {
        String sql = String.format("DROP DATABASE %s", dbName);
        try (Statement statement = conn.createStatement()) {
            statement.executeUpdate(sql);
        } catch (SQLException e) {
            logger.error("删除数据库失败：", e);
        }
    }


    /**
     * Reads the latest disk_used sample, by _ts, for one dnode from log.taosd_dnodes_info. It
     * divides the sample by 1024 three times and rounds half-up to two decimals; for example,
     * 1610612736 gives 1.5 and 5000000000 gives 4.66. Returns -1 when there is no sample or the
     * query fails. The dnode id comes from the filter and is inserted unquoted.
     */
    public double getDiskSize(RecordSet rs, Filter filter) {
        try {
            String clusterNodeId = CommonUtils.getClusterNodeIdByFilter(filter);
            String
                    selectSQL =
                    String.format("SELECT disk_used FROM `log`.`taosd_dnodes_info` WHERE `dnode_id` = %s ORDER BY `_ts` DESC LIMIT 1", clusterNodeId);
            List<Map<String, Object>> result = query(rs, selectSQL);
            if (CollectionUtils.isNotEmpty(result)) {
                Map<String, Object> data = result.get(0);
                BigDecimal
                        diskUsed =
                        new BigDecimal(MapUtils.getDoubleValue(data, "disk_used") / 1024 / 1024 / 1024);
                return diskUsed.setScale(2, RoundingMode.HALF_UP).doubleValue();
            }

            return -1;
        } catch (SQLException e) {
            logger.error("查询磁盘已用大小异常: ", e);
            return -1;
        }
    }


    /**
     * Replaces rows. For each index i it deletes the row named by delTagList[i] at timeList[i],
     * then writes every tagsList/fieldsList pair with one batchInsert. timeList is read at the
     * same index, so it needs at least as many entries as delTagList. A failed delete is logged
     * and the loop continues, and batchInsert's result string is not passed back.
     */
    public void updateByTag(RecordSet rs, List<Map<String, String>> delTagList,
                            List<Long> timeList,
                            List<Map<String, String>> tagsList, List<Map<String, Object>> fieldsList,
                            String database, String retentionPolicy, String measurement) {
        for (int i = 0; i < delTagList.size(); i++) {
            try {
                deleteByTag(rs, delTagList.get(i), timeList.get(i), database, retentionPolicy, measurement);
            } catch (SQLException e) {
                logger.error("删除td数据异常。", e);
            }
        }
        batchInsert(rs, database, measurement, retentionPolicy, tagsList, fieldsList);
    }

    /**
     * Deletes stored rows for one tag set. Alarm tag sets (alarm_id and entity_id present) act on
     * iiot_alarm_history: every still-open alarm with that alarm_id, entity_id and is_not is
     * deleted at its own timestamp, then the row at the given time. Other tag sets delete from the
     * sub-table sub_ + tag values at exactly that time. The DELETE text is sent through query, so
     * a "Connection reset" is retried there too.
     */
    private void deleteByTag(RecordSet rs, Map<String, String> tagItem, long time, String database, String retentionPolicy, String measurement) throws SQLException {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        // 0 means "now", which only matches a row stored at that exact millisecond.
        if (0 == time) {
            time = System.currentTimeMillis();
        }
        StringBuilder subTName = new StringBuilder();
        if (tagItem.containsKey("alarm_id") && tagItem.containsKey("entity_id")) {
            subTName.append("sub_").append(tagItem.get("alarm_id")).append("_").append(tagItem.get("entity_id")).append("_").append(tagItem.get("is_not")).append("_").append(tagItem.get("alarm_type"));
            // Open alarms are those whose relieve_time is 0 or null. alarm_type is not part of the
            // match, so open rows of every alarm_type for that alarm and entity qualify.
            String whereSql = String.format("alarm_id = '%s' and entity_id = '%s' and is_not='%s' and (relieve_time=0 or relieve_time is null)", tagItem.get("alarm_id"), tagItem.get("entity_id"), tagItem.get("is_not"));
            String searchSqlStr = String.format("select * from %s.iiot_alarm_history where %s ", database, whereSql);
            List<Map<String, Object>> alarmHistory = query(rs, searchSqlStr);
            if (alarmHistory != null && alarmHistory.size() > 0) {
                for (Map<String, Object> alarmItem : alarmHistory) {
                    String
                            sqlStr =
                            String.format("delete from %s.iiot_alarm_history where alarm_id = '%s' and entity_id = '%s' and time = %s ", database,
                                          tagItem.get("alarm_id"), tagItem.get("entity_id"), DateUtil
                                                  .objToTimeMillis(alarmItem.get("time")));
                    query(rs, sqlStr);
                }
            }
            // The final delete targets the given time, which the loop above may already have
            // covered.
            String
                    sqlStr =
                    String.format("delete from %s.iiot_alarm_history where alarm_id = '%s' and entity_id = '%s' and time = %s ", database, tagItem.get("alarm_id"), tagItem.get("entity_id"),
                                  time);
            query(rs, sqlStr);

        } else {
            // Same sub_ + values expression that batchInsert uses for tag sets without
            // current_value, so both depend on the maps iterating tags in the same order. For
            // example, {entity_id=e1, custom_property_id=p1} in that order gives sub_e1_p1.
            subTName.append("sub_").append(String.join("_", tagItem.values()));
            String sqlStr = String.format("delete from %s.%s where time = %s ", database, subTName, time);
            query(rs, sqlStr);
        }
    }

    /**
     * Probes with SHOW CREATE STABLE. Any exception reads as false, so a failed connection also
     * reports the table as missing.
     */
    public boolean existsTable(RecordSet rs, String dbName, String tableName) {
        String sql = String.format("SHOW CREATE STABLE %s.%s", dbName, tableName);
        try (Statement stmt = conn.createStatement()) {
            stmt.executeQuery(sql);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * schema is appended verbatim after the name, e.g. "(time TIMESTAMP, current_value DOUBLE)
     * TAGS (custom_property_id NCHAR(64))". A blank dbName falls back to the configured one.
     * Failures are only logged, and the column cache is not touched.
     */
    public void createTable(RecordSet rs, String dbName, String name, String schema) {
        if (StringUtils.isBlank(dbName)) {
            dbName = TDStore.dbName;
        }
        String sql = String.format("create stable if not exists %s.%s %s", dbName, name, schema);
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
        } catch (SQLException e) {
            logger.error("创建超级表失败", e);
        }
    }

    /**
     * Runs DESCRIBE and matches the column by exact, case-sensitive field name. Unlike
     * createTable, it does not replace a blank dbName with the default. A failed DESCRIBE is
     * logged and read as false.
     */
    public Boolean existsColumn(RecordSet rs, String dbName, String tableName, String column) {
        String tableSql = String.format("describe %s.%s", dbName, tableName);
        List<Map<String, Object>> columnList = null;
        try {
            columnList = query(rs, tableSql);
        } catch (SQLException e) {
            logger.error("TDENGINE存储模型-->查询表{}是否存在{}列失败", tableName, column);
            return false;
        }


        for (Map<String, Object> columnMap : columnList) {
            if (column.equals(columnMap.get("field"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs ALTER STABLE with schema appended verbatim, e.g. "ADD COLUMN create_time TIMESTAMP".
     * The cached column list is dropped only on success, so batchInsert2 then rebuilds its INSERT
     * with the new column. A failure is only logged.
     */
    public void alterTable(RecordSet rs, String dbName, String tableName, String schema) {
        if (StringUtils.isBlank(dbName)) {
            dbName = TDStore.dbName;
        }

        String sql = String.format("alter stable %s.%s %s", dbName, tableName, schema);
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
            STABLE_2_COLUMNS_MAP.remove(tableName);
        } catch (SQLException e) {
            logger.error("修改表结构失败, 数据库:{}, 表名:{}, 结构:{}, sql：{}", dbName, tableName, schema, sql, e);
        }
    }

    /**
     * Writes one row with an INSERT into the supertable, passing tbname as the target sub-table
     * name. tags and fields must be non-empty, and fields must hold a non-null current_value,
     * whose Java class's simple name starts the sub-table name. fields is changed in place because
     * a time entry is added. Returns "success", or "error：" plus the exception.
     */
    public String insert(RecordSet rs, String database, String measurement, String retentionPolicy, Map<String, String> tags, Map<String, Object> fields, long time,
                         TimeUnit timeUnit) {
        if (MapUtils.isEmpty(tags)) {
            throw new IllegalArgumentException("tags不能为空");
        }
        if (MapUtils.isEmpty(fields)) {
            throw new IllegalArgumentException("fields不能为空");
        }
        if (0 == time) {
            time = System.currentTimeMillis();
        } else {
            // Non-zero times are converted to milliseconds; for example, 1700000000 with SECONDS
            // becomes 1700000000000.
            if (timeUnit != TimeUnit.MILLISECONDS) {
                time = timeUnit.toMillis(time);
            }
        }

        // 构建SQL语句
        List<String> fieldStrs = new ArrayList<>();
        List<Object> fieldValues = new ArrayList<>();

        StringBuilder tbNameBuilder = new StringBuilder();
        // Example: a Double current_value with tags {entity_id=e1, custom_property_id=p1} gives
        // Double_e1_p1. That is the same shape batchInsert builds for rows with current_value, as
        // long as the tag maps iterate in the same order.
        tbNameBuilder.append(fields.get("current_value").getClass().getSimpleName());

        // time is put into the caller's map so the field loop emits it as an ordinary column. A
        // time the caller supplied is overwritten.
        fields.put("time", time);
        for (Map.Entry<String, String> tag : tags.entrySet()) {
            String key = tag.getKey();
            String value = tag.getValue();
            fieldStrs.add(key);
            // Tag columns share the column list with fields, and every tag value is wrapped in
            // single quotes.
            fieldValues.add("'" + value + "'");
            //tbName 拼接标签
            tbNameBuilder.append("_").append(tag.getValue());
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String key = field.getKey();
            Object value = field.getValue();
            fieldStrs.add(key);
            // Numbers and booleans are written bare and everything else in quotes; for example,
            // 3.5 stays 3.5 and good becomes 'good'.
            if (value instanceof Number || value instanceof Boolean) {
                fieldValues.add(value);
            } else {
                fieldValues.add("'" + value + "'");
            }
        }
        // tbname is a pseudo-column naming the target sub-table.
        fieldStrs.add("tbname");
        String tbName = tbNameBuilder.toString();
        fieldValues.add("'" + tbName + "'");
        StringBuilder sql = new StringBuilder();
        // Example: INSERT INTO iiot.device_tag_value_double
        // (entity_id,custom_property_id,current_value,time,tbname) VALUES
        // ('e1','p1',3.5,1700000000000,'Double_e1_p1'). Column order follows each map's iteration.
        sql.append("INSERT INTO ").append(database).append(".").append(measurement)
                .append(" (" + StringUtils.join(fieldStrs, ",") + ")")
                .append(" VALUES (" + StringUtils.join(fieldValues, ",") + ")");

        try (Statement statement = conn.createStatement()) {
            statement.executeUpdate(sql.toString());
        } catch (SQLException e) {
            logger.error("插入数据失败：", e.toString());
            return "error：" + e;
        }
        return "success";
    }

    /**
     * Runs sql on the shared connection and returns each row as a map from column label to value.
     * It makes up to three attempts: the first, plus up to two retries after a Connection reset.
     */
    @SDK.MethodService(name = "query", description = "执行查询语句")
    public List<Map<String, Object>> query(RecordSet rs, String sql) throws SQLException {
        return query(sql, 3);
    }

    /**
     * On an SQLException whose message contains "Connection reset", and with attempts left, it
     * reopens the connection and calls itself with one fewer attempt, so 3 allows the first try
     * plus two retries. Any other error, or the last failure, is wrapped in a new SQLException
     * that carries the sql text. The statement and result set are closed by try-with-resources
     * before a retry starts.
     */
    private List<Map<String, Object>> query(String sql, int tryTimes) throws SQLException {
        try (Statement statement = conn.createStatement()) {
            try (ResultSet resultSet = statement.executeQuery(sql)) {
                return processResult(resultSet);
            }
        } catch (SQLException e) {
            logger.error("查询数据失败【{}】,异常信息:{}", sql, e.toString());
            if (tryTimes > 1 && e.getMessage().contains("Connection reset")) {
                logger.warn("查询数据失败【{}】,准备重试。", sql);
                initAgainConn();// 重新创建连接
                return query(sql, tryTimes - 1);
            } else {
                throw new SQLException("查询数据失败,sql:" + sql, e);
            }
        }
    }

    /**
     * A null result set yields an empty list; otherwise there is one map per row, in result order.
     */
    private List<Map<String, Object>> processResult(ResultSet resultSet) throws SQLException {
        if (Objects.isNull(resultSet)) {
            return new LinkedList<>();
        }
        List<Map<String, Object>> resultList = new ArrayList<>();
        while (resultSet.next()) {
            Map<String, Object> rowMap = createRowMap(resultSet);
            resultList.add(rowMap);
        }
        return resultList;
    }

    /**
     * Keys are column labels, so aliases such as value or time appear as written, and when two
     * columns share a label the later one wins. Values are whatever getObject returns, which is
     * why later code checks time values for Timestamp, Date or Long.
     */
    private Map<String, Object> createRowMap(ResultSet resultSet) throws SQLException {
        ResultSetMetaData meta = resultSet.getMetaData();
        Map<String, Object> rowMap = new HashMap<>();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            String colLabel = meta.getColumnLabel(i);
            Object value = resultSet.getObject(i);
            rowMap.put(colLabel, value);
        }
        return rowMap;
    }

    /**
     * A blank database falls back to dbName. The SQL comes from getSqlFromFilter with no range
     * groups and no window.
     */
    public List<Map<String, Object>> queryByFilter(RecordSet rs, Filter filter, String database, String retentionPolicy, String measurement,
                                                   String propertyStr, int limit, int offset) throws SQLException {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        String sql = getSqlFromFilter(filter, database, measurement, propertyStr, limit, offset, null, null);
        return query(rs, sql);
    }

    /**
     * Limits a filtered list query to per-entity time ranges. Entity and property ids are read
     * from the filter's custom_property_id conditions, one condition is built per entity range,
     * and the conditions are cut into groups that become UNION ALL branches. A null or empty
     * timeList returns an empty list without running a query.
     */
    public List<Map<String, Object>> queryByFilterTimeList(RecordSet rs, Filter filter, String database, String retentionPolicy, String measurement,
                                                           String propertyStr, int limit, int offset, List<Map<String, Object>> timeList) throws SQLException {
        if (timeList == null || timeList.size() == 0) {
            return new ArrayList<>();
        }
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        Tuple<List<String>, List<String>> entityIdPropertyIds = getEntityIdPropertyId(filter);
        List<String> entityIds = entityIdPropertyIds.getItem1();
        List<String> customPropertyIds = entityIdPropertyIds.getItem2();
        List<String> entityIdCustomPropertyIdCondition = getConditionUnionByTimeList(entityIds, customPropertyIds, timeList);
        List<List<String>> finalConditionList = new ArrayList<>();
        int unionSize = 1;
        // With n conditions up to 100 there is one group of n. Above 100, pageSize is ceil(n/100)
        // and the group count is ceil(n/pageSize), which keeps the branch count at or under 100.
        // For example, n = 250 gives pageSize 3 and 84 groups, the last holding one condition.
        int pageSize = entityIdCustomPropertyIdCondition.size();
        if (entityIdCustomPropertyIdCondition.size() > 100) {
            pageSize = (entityIdCustomPropertyIdCondition.size() + 99) / 100;
            unionSize = (entityIdCustomPropertyIdCondition.size() + pageSize - 1) / pageSize;
        }
        for (int i = 0; i < unionSize; i++) {
            int endIndex = i * pageSize + pageSize;
            if (endIndex > entityIdCustomPropertyIdCondition.size()) {
                endIndex = entityIdCustomPropertyIdCondition.size();
            }
            // subList returns views over the condition list, which is not changed afterwards.
            List<String> partList = entityIdCustomPropertyIdCondition.subList(i * pageSize, endIndex);
            finalConditionList.add(partList);
        }
        String sql = getSqlFromFilter(filter, database, measurement, propertyStr, limit, offset, finalConditionList, null);
        return query(rs, sql);
    }

    /**
     * Works like queryByFilter, but frequency goes into INTERVAL('...') and current_value is
     * replaced by its last value per window.
     */
    public List<Map<String, Object>> queryByFilterAndFrequency(RecordSet rs, Filter filter, String database, String retentionPolicy, String measurement,
                                                               String propertyStr, int limit, int offset, String frequency) throws SQLException {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        String sql = getSqlFromFilter(filter, database, measurement, propertyStr, limit, offset, null, frequency);
        return query(rs, sql);
    }

    /**
     * Combines the range grouping of queryByFilterTimeList with the window of
     * queryByFilterAndFrequency; the grouping arithmetic is the same.
     */
    public List<Map<String, Object>> queryByFilterTimeListAndFrequency(RecordSet rs, Filter filter, String database, String retentionPolicy,
                                                                       String measurement, String propertyStr, int limit, int offset,
                                                                       List<Map<String, Object>> timeList, String frequency) throws SQLException {
        if (timeList == null || timeList.size() == 0) {
            return new ArrayList<>();
        }
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        Tuple<List<String>, List<String>> entityIdPropertyIds = getEntityIdPropertyId(filter);
        List<String> entityIds = entityIdPropertyIds.getItem1();
        List<String> customPropertyIds = entityIdPropertyIds.getItem2();
        List<String> entityIdCustomPropertyIdCondition = getConditionUnionByTimeList(entityIds, customPropertyIds, timeList);
        List<List<String>> finalConditionList = new ArrayList<>();
        int unionSize = 1;
        int pageSize = entityIdCustomPropertyIdCondition.size();
        if (entityIdCustomPropertyIdCondition.size() > 100) {
            pageSize = (entityIdCustomPropertyIdCondition.size() + 99) / 100;
            unionSize = (entityIdCustomPropertyIdCondition.size() + pageSize - 1) / pageSize;
        }
        for (int i = 0; i < unionSize; i++) {
            int endIndex = i * pageSize + pageSize;
            if (endIndex > entityIdCustomPropertyIdCondition.size()) {
                endIndex = entityIdCustomPropertyIdCondition.size();
            }
            List<String> partList = entityIdCustomPropertyIdCondition.subList(i * pageSize, endIndex);
            finalConditionList.add(partList);
        }
        String sql = getSqlFromFilter(filter, database, measurement, propertyStr, limit, offset, finalConditionList, frequency);
        return query(rs, sql);
    }

    /**
     * Collects custom_property_id values from top-level filter conditions: in adds the whole list,
     * while like and = add the value with % removed. Each value is split at its first underscore,
     * and each entity id and property id is kept once, in first-seen order. Example: e1_p1, e1_p2,
     * e2_p1 give [e1, e2] and [p1, p2]; callers pair these back as every entity with every
     * property. A value without an underscore makes substring(0, -1) throw.
     */
    private Tuple<List<String>, List<String>> getEntityIdPropertyId(Filter filter) {
        List<String> customPropertyIdsParams = new ArrayList<>();
        for (Object filterOp : filter) {
            if (!(filterOp instanceof Filter.FilterOp)) {
                continue;
            }
            Filter.FilterOp child = (Filter.FilterOp) filterOp;
            String field = child.getField().toString();
            Object value = child.getValue();
            if ("custom_property_id".equals(field)) {
                if ("in".equals(child.getOp())) {
                    customPropertyIdsParams.addAll(((List) value));
                } else if ("like".equals(child.getOp())) {
                    customPropertyIdsParams.add(value.toString().replace("%", ""));
                } else if ("=".equals(child.getOp())) {
                    customPropertyIdsParams.add(value.toString().replace("%", ""));
                }
            }
        }
        List<String> entityIds = new ArrayList<>();
        List<String> customPropertyIds = new ArrayList<>();
        for (String customPropertyIdsParam : customPropertyIdsParams) {
            int index = customPropertyIdsParam.indexOf("_");
            String entityId = customPropertyIdsParam.substring(0, index);
            String customPropertyId = customPropertyIdsParam.substring(index + 1);
            if (entityIds.indexOf(entityId) < 0) {
                entityIds.add(entityId);
            }
            if (customPropertyIds.indexOf(customPropertyId) < 0) {
                customPropertyIds.add(customPropertyId);
            }
        }
        return new Tuple<>(entityIds, customPropertyIds);
    }

    /**
     * Returns the name unchanged, backquotes included, or throws AppException for null or any name
     * the pattern rejects.
     */
    private String checkFieldName(String field) {
        if (field == null || !FIELD_NAME_PATTERN.matcher(field).matches()) {
            throw new AppException(String.format("不支持的字段:%s", field));
        }
        return field;
    }

    /**
     * These are the six comparison operators allowed for the time field; in, like or anything else
     * throws AppException.
     */
    private String checkCompareOp(String op) {
        switch (op) {
            case "=":
            case "!=":
            case ">":
            case "<":
            case ">=":
            case "<=":
                return op;
            default:
                throw new AppException(String.format("不支持的逻辑符号:%s", op));
        }
    }

    /**
     * Backslashes are doubled before quotes are escaped; in the other order the backslash added
     * before a quote would itself be doubled. Example: it's becomes it\'s, and a\b becomes a\\b.
     */
    private String escapeSqlString(String value) {
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * String.valueOf turns null into the text null, so a null value is written as 'null'.
     */
    private String quoteSqlString(Object value) {
        return "'" + escapeSqlString(String.valueOf(value)) + "'";
    }

    /**
     * null is written as a bare null, numbers and booleans are written bare, and everything else
     * is quoted and escaped; for example, 5 gives 5, true gives true and abc gives 'abc'.
     */
    private String toSqlLiteral(Object value) {
        if (value == null || value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        return quoteSqlString(value);
    }

    /**
     * Numbers and all-digit strings go out bare as epoch values, so "1700000000000" gives
     * 1700000000000. Anything else, including "-5" or a formatted time string, is quoted.
     */
    private String toTimeLiteral(Object value) {
        if (value == null || value instanceof Number || StringUtils.isNumeric(value.toString())) {
            return String.valueOf(value);
        }
        return quoteSqlString(value);
    }

    /**
     * Builds the SELECT for the list queries. Top-level FilterOp entries become AND terms after
     * where 1=1, and other entries are skipped. time accepts only the comparison set; other fields
     * must pass checkFieldName and accept comparisons, in and like. Selected columns come from
     * propertyStr, with a bare state backquoted and time returned as ISO-8601 UTC text. Condition
     * groups become UNION ALL branches and a frequency adds an INTERVAL window. Rows come newest
     * first, followed by LIMIT and OFFSET.
     */
    private String getSqlFromFilter(Filter filter, String database, String measurement, String propertyStr, int limit, int offset, List<List<String>> finalConditionList, String frequency) {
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
                    whereSql.append(String.format("and time %s %s ", checkCompareOp(op), toTimeLiteral(value)));
                    continue;
                }
                field = checkFieldName(field);
                switch (op) {
                    case "=":
                    case "!=":
                    case ">":
                    case "<":
                    case ">=":
                    case "<=":
                        whereSql.append(String.format("and %s %s %s ", field, op, toSqlLiteral(value)));
                        break;
                    case "in":
                        List<Object> valueList = (List) value;
                        String ps = valueList.stream().map(p -> quoteSqlString(p)).collect(Collectors.joining(","));
                        whereSql.append(String.format("and %s in (%s) ", field, ps));
                        break;
                    case "like":
                        // The caller's % signs are stripped and the value is wrapped in %…%, so
                        // abc and %abc% both match any value containing abc. _ keeps its
                        // single-character wildcard meaning.
                        String valueStr = value.toString().replace("%", "");
                        // In the format, %% yields a literal %, so abc becomes like '%abc%'.
                        whereSql.append(String.format("and %s like '%%%s%%' ", field, escapeSqlString(valueStr)));
                        break;
                    default:
                        throw new AppException(String.format("不支持的逻辑符号:%s", op));
                }
            }
        }
        String limitStr = String.format(" LIMIT %s OFFSET %s", limit, offset);
        String orderBy = "order by time desc ";
        String[] propertyList = propertyStr.split(",");
        for (int i = 0; i < propertyList.length; i++) {
            // Only an entry exactly equal to state is wrapped in backquotes. Every other entry,
            // including one with spaces, goes into the SQL as given.
            if ("state".equals(propertyList[i])) {
                propertyList[i] = "`state`";
            }
        }
        propertyStr = String.join(",", propertyList);
        // Inner selects keep the raw time so the outer query can filter, window and order on it.
        // Example: current_value,qs gives the inner list time,current_value,qs and the outer list
        // TO_ISO8601(time, 'Z') as time,current_value,qs.
        String propertyStrPart = "time," + propertyStr;
        propertyStr = "TO_ISO8601(time, 'Z') as time," + propertyStr;
        if (finalConditionList != null && finalConditionList.size() > 0) {
            List<String> sqlList = new ArrayList<>();
            for (List<String> partList : finalConditionList) {
                String conditionSql = String.join(" or ", partList);
                // Each branch repeats the full where clause and ANDs its own ORed conditions, e.g.
                // (SELECT time,current_value FROM iiot.m where 1=1 and (cond1 or cond2)).
                String partSql = String.format("(SELECT %s FROM %s.%s %s and (%s))", propertyStrPart, database, measurement, whereSql, conditionSql);
                sqlList.add(partSql);
            }
            if (StringUtils.isNotBlank(frequency)) {
                String windowStr = String.format("INTERVAL('%s')", frequency);
                // replace changes every occurrence of the text current_value, including one inside
                // a longer column name.
                propertyStr = propertyStr.replace("current_value", "last(current_value) as current_value");
                // The shape is SELECT outer FROM (SELECT inner FROM (branch union all branch) t1)
                // t2 where ... INTERVAL('1m') order by time desc LIMIT n OFFSET m. The where
                // clause is applied again outside the union.
                return String.format("SELECT %s FROM (SELECT %s FROM (%s) t1 ) t2 %s %s %s %s",
                        propertyStr,
                        propertyStrPart,
                        String.join(" union all ", sqlList),
                        whereSql,
                        windowStr,
                        orderBy,
                        limitStr);
            }
            // Without a window, the union is wrapped once and the where clause is applied again on
            // top; the derived table gets no alias here.
            return String.format("SELECT %s FROM (%s) %s %s %s",
                    propertyStr,
                    String.join(" union all ", sqlList),
                    whereSql,
                    orderBy,
                    limitStr);
        } else {
            if (StringUtils.isNotBlank(frequency)) {
                String windowStr = String.format("INTERVAL('%s')", frequency);
                propertyStr = propertyStr.replace("current_value", "last(current_value) as current_value");
                return String.format("SELECT %s FROM %s.%s %s %s %s %s",
                        propertyStr,
                        database,
                        measurement,
                        whereSql,
                        windowStr,
                        orderBy,
                        limitStr);
            }
            return String.format("SELECT %s FROM %s.%s %s %s %s",
                    propertyStr,
                    database,
                    measurement,
                    whereSql,
                    orderBy,
                    limitStr);
        }

    }

    /**
     * Counts matching rows through rs.call("query") and returns, as a long, the first column of
     * the first row other than time. The value is parsed through Double, so 42 and 42.0 both give
     * 42. A null value or no rows give 0.
     */
    public long queryCountByFilter(RecordSet rs, Filter filter, String countField, String database, String retentionPolicy, String measurement) {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        String sql = getCountSqlFromFilter(filter, countField, database, measurement, null);
        List<Map<String, Object>> temps = (List<Map<String, Object>>) rs.call("query", sql);
        if (CollectionUtils.isEmpty(temps)) {
            return 0;
        }
        Map<String, Object> temp = temps.get(0);
        // time is removed so the one remaining key is the count column, whatever label the driver
        // gives count(...).
        temp.remove("time");
        return Double.valueOf(Objects.toString(temp.get(temp.keySet().iterator().next()), "0")).longValue();
    }

    /**
     * Same as queryCountByFilter but narrowed to per-entity ranges. Unlike queryByFilterTimeList,
     * a null or empty timeList does not return early; it counts the plain filter instead.
     */
    public long queryCountByFilterTimeList(RecordSet rs, Filter filter, String countField, String database, String retentionPolicy, String measurement, List<Map<String, Object>> timeList) {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        List<List<String>> finalConditionList = new ArrayList<>();
        if (timeList != null && timeList.size() > 0) {
            Tuple<List<String>, List<String>> entityIdPropertyIds = getEntityIdPropertyId(filter);
            List<String> entityIds = entityIdPropertyIds.getItem1();
            List<String> customPropertyIds = entityIdPropertyIds.getItem2();
            List<String> entityIdCustomPropertyIdCondition = getConditionUnionByTimeList(entityIds, customPropertyIds, timeList);
            int unionSize = 1;
            int pageSize = entityIdCustomPropertyIdCondition.size();
            if (entityIdCustomPropertyIdCondition.size() > 100) {
                pageSize = (entityIdCustomPropertyIdCondition.size() + 99) / 100;
                unionSize = (entityIdCustomPropertyIdCondition.size() + pageSize - 1) / pageSize;
            }
            for (int i = 0; i < unionSize; i++) {
                int endIndex = i * pageSize + pageSize;
                if (endIndex > entityIdCustomPropertyIdCondition.size()) {
                    endIndex = entityIdCustomPropertyIdCondition.size();
                }
                List<String> partList = entityIdCustomPropertyIdCondition.subList(i * pageSize, endIndex);
                finalConditionList.add(partList);
            }
        }
        String sql = getCountSqlFromFilter(filter, countField, database, measurement, finalConditionList);
        List<Map<String, Object>> temps = (List<Map<String, Object>>) rs.call("query", sql);
        if (CollectionUtils.isEmpty(temps)) {
            return 0;
        }
        Map<String, Object> temp = temps.get(0);
        temp.remove("time");
        return Double.valueOf(Objects.toString(temp.get(temp.keySet().iterator().next()), "0")).longValue();
    }

    /**
     * Uses the same where rules as getSqlFromFilter. With range groups, each branch counts its own
     * rows as `count` and the outer query sums them, so branches of 3 and 4 give 7; a row matching
     * conditions in two different branches is counted by both. Without groups it is a single
     * count(countField).
     */
    private String getCountSqlFromFilter(Filter filter, String countField, String database, String measurement, List<List<String>> finalConditionList) {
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
                    whereSql.append(String.format("and time %s %s ", checkCompareOp(op), toTimeLiteral(value)));
                    continue;
                }

                field = checkFieldName(field);
                switch (op) {
                    case "=":
                    case "!=":
                    case ">":
                    case "<":
                    case ">=":
                    case "<=":
                        whereSql.append(String.format("and %s %s %s ", field, op, toSqlLiteral(value)));
                        break;
                    case "in":
                        List<Object> valueList = (List) value;
                        List<String> quotedList = valueList.stream().map(bean -> quoteSqlString(bean)).collect(Collectors.toList());
                        String ps = String.join(",", quotedList);
                        whereSql.append(String.format("and %s in (%s) ", field, ps));
                        break;
                    case "like":
                        String valueStr = value.toString().replace("%", "");
                        whereSql.append(String.format("and %s like '%%%s%%' ", field, escapeSqlString(valueStr)));
                        break;
                    default:
                        throw new AppException(String.format("不支持的逻辑符号:%s", op));
                }
            }
        }
        if (finalConditionList != null && finalConditionList.size() > 0) {
            List<String> sqlList = new ArrayList<>();
            for (List<String> partList : finalConditionList) {
                String conditionSql = String.join(" or ", partList);
                String partSql = String.format("(SELECT count(%s) as `count` FROM %s.%s %s and (%s))", countField, database, measurement, whereSql, conditionSql);
                sqlList.add(partSql);
            }
            return String.format("SELECT sum(`count`) FROM (%s)", String.join(" union all ", sqlList));
        } else {
            return String.format("SELECT count(%s) FROM %s.%s %s", countField, database, measurement, whereSql);
        }
    }

    /**
     * Runs a window query over rows after beforeTime, taking one first value and quality per
     * window and group, then reshapes the rows per custom_property_id with queryGroupBy. groupBy
     * must include custom_property_id for that reshaping to find its key.
     */
    public List<Map<String, Object>> queryGroupByFilter(RecordSet rs, Filter filter, String database, String retentionPolicy, String measurement, long beforeTime, String groupBy, String interval) throws SQLException {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        String sql = getGroupSqlFromFilter(filter, database, measurement, beforeTime, groupBy, interval);
        return queryGroupBy(rs, sql);
    }

    /**
     * Applies the same where rules as elsewhere, except that like is not supported and throws.
     * time > beforeTime is strict. FILL(null) emits windows without data with null values, and
     * _wstart, the window start, becomes time. Example: groupBy custom_property_id with interval
     * 1m gives one row per id per minute.
     */
    private String getGroupSqlFromFilter(Filter filter, String database, String measurement, long beforeTime, String groupBy, String interval) {
        measurement = String.format("%s.%s", database, measurement);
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
                    whereSql.append(String.format("and time %s %s ", checkCompareOp(op), toTimeLiteral(value)));
                    continue;
                }

                field = checkFieldName(field);
                switch (op) {
                    case "=":
                    case "!=":
                    case ">":
                    case "<":
                    case ">=":
                    case "<=":
                        whereSql.append(String.format("and %s %s %s ", field, op, toSqlLiteral(value)));
                        break;
                    case "in":
                        List<Object> valueList = (List) value;
                        List<String> quotedList = valueList.stream().map(bean -> quoteSqlString(bean)).collect(Collectors.toList());
                        String ps = String.join(",", quotedList);
                        whereSql.append(String.format("and %s in (%s) ", field, ps));
                        break;
                    default:
                        throw new AppException(String.format("不支持的逻辑符号:%s", op));
                }
            }
        }
        String sql = String.format("select _wstart as time,first(current_value) as `value`,first(qs) as `qs`,%s  \nfrom %s  \n%s and time>%s " +
                        " partition by %s interval(%s) FILL(null) order by _wstart",
                groupBy, measurement, whereSql.toString(), beforeTime, groupBy, interval);
        return sql;
    }

    /**
     * Turns flat rows into one entry per custom_property_id, in first-seen order: {tags:
     * {entity_id, custom_property_id}, values: [rows]}. Date times become millisecond text via
     * DateUtil, while string times such as TO_ISO8601 output are left as they are. The id column
     * is removed from each row and split at its first underscore. Example: rows for e1_p1, e2_p1,
     * e1_p1 give two entries, the first holding two values. A null id, or one without an
     * underscore, makes substring throw.
     */
    private List<Map<String, Object>> queryGroupBy(RecordSet rs, String sql) throws SQLException {
        List<Map<String, Object>> queryResults = query(rs, sql);
        if (queryResults == null) {
            return new ArrayList<>();
        }
        List<Map<String, Object>> result = new ArrayList<>();
        List<String> tags = new ArrayList<>();
        for (Map<String, Object> queryResult : queryResults) {
            if (queryResult.containsKey("time") && queryResult.get("time") instanceof Date) {
                Date time = (Date) queryResult.get("time");
                String timeStr = DateUtil.formatDateMilliSecond(time.getTime());
                queryResult.put("time", timeStr);
            }
            String tag = MapUtils.getString(queryResult, "custom_property_id");
            if (!tags.contains(tag)) {
                tags.add(tag);
            }
            int index = tags.indexOf(tag);
            queryResult.remove("custom_property_id");
            // Entries are appended in the same order ids enter tags, so an index below
            // result.size() always names that id's existing entry.
            if (result.size() > index) {
                List<Map<String, Object>> values = (List<Map<String, Object>>) result.get(index).get("values");
                values.add(queryResult);
            } else {
                Map<String, Object> map = new HashMap<>();
                int eIndex = tag.indexOf("_");
                // These double-brace map and list literals are anonymous subclasses that keep a
                // reference to the enclosing instance.
                map.put("tags", new HashMap<String, String>() {{
                    put("entity_id", tag.substring(0, eIndex));
                    put("custom_property_id", tag.substring(eIndex + 1));
                }});
                map.put("values", new ArrayList<Map<String, Object>>() {{
                    add(queryResult);
                }});
                result.add(map);
            }
        }
        return result;
    }

    /**
     * Bulk-writes a list of row maps, each holding a tags map and a fields map (or fieldStrs).
     * With the proxy enabled, the list goes gzip-compressed as JSON to the proxy's
     * TDengineProxyGzip path; qs is first turned into an integer when the table's qs column is
     * TINYINT. Otherwise it opens a WebSocket connection for this call, binds every row to one
     * prepared INSERT built from the cached DESCRIBE columns and runs a single batch. Returns
     * "success", the proxy's response or the exception text; errors on the proxy path are thrown
     * instead.
     */
    public String batchInsert2(RecordSet rs, String measurement, List<Map<String, Object>> valuesList) throws Exception {
        if (isEnableProxyUrl) {
            // Two concurrent first writes can both run DESCRIBE, and the later put replaces the
            // earlier list.
            if (!STABLE_2_COLUMNS_MAP.containsKey(measurement)) {
                STABLE_2_COLUMNS_MAP.put(measurement, getStableSchema(rs, measurement));
            }
            List<Column> columns = STABLE_2_COLUMNS_MAP.get(measurement);
            // qs列为TINYINT时，将字符串质量码转换为整数
            if (CollectionUtils.isNotEmpty(columns) && "TINYINT".equals(getQsColumnType(columns))) {
                for (Map<String, Object> values : valuesList) {
                    if (values.containsKey("fields")) {
                        Map<String, Object> fields = MapUtils.getMap(values, "fields");
                        // Each quality string is looked up in QS_STR2INT_MAP, and a missing or
                        // unknown code becomes QualityEnum.Good's integer. This overwrites qs in
                        // the caller's map. Rows that carry only fieldStrs are sent unchanged.
                        fields.put("qs", MapUtils.getInteger(TDStoreConstant.QS_STR2INT_MAP, MapUtils.getString(fields, "qs"), QualityEnum.Good.getV1()));
                    }
                }
            }

            // The whole list is serialized with fastjson, encoded as UTF-8 and gzip-compressed
            // into one request body.
            String body = JSON.toJSONString(valuesList);
            byte[] compressedBody = GzipHelper.compressDataWithGzip(body.getBytes(StandardCharsets.UTF_8));

            URI uri = new URI(proxyUrl);
            // The path starts with "/", so resolve replaces any path in proxyUrl: a proxyUrl with
            // path /base/ still posts to /TDengineProxyGzip, with dbName and the supertable in the
            // query string.
            String url = String.format("/TDengineProxyGzip?database=%s&measurement=%s", dbName, measurement);
            URI requestUri = uri.resolve(url);
            return HttpUtil.post(requestUri.toString(), new ByteArrayEntity(compressedBody));
        }

        // Start of the timing logged after the batch; it includes the schema lookup.
        long beforeTime = System.currentTimeMillis();
        if (!STABLE_2_COLUMNS_MAP.containsKey(measurement)) {
            STABLE_2_COLUMNS_MAP.put(measurement, getStableSchema(rs, measurement));
        }

        List<Column> columns = STABLE_2_COLUMNS_MAP.get(measurement);
        // tbname comes first, then every DESCRIBE column, tags included, with one placeholder
        // each.
        String pInsertSQL = makePreparedStatementSQL(measurement, columns);


        String tdWsUrl = dbUrl.replace("TAOS-RS", "TAOS-WS");

        try {
            // One create_time value is shared by every row of this batch.
            long now = System.currentTimeMillis();
            Class.forName("com.taosdata.jdbc.ws.WebSocketDriver");

            // A new connection is opened per call and closed, together with the statement, by
            // try-with-resources; the shared conn is not used for this write.
            try (Connection connection = DriverManager.getConnection(tdWsUrl, dbUsername, dbPassword)) {
                try (PreparedStatement pStmt = connection.prepareStatement(pInsertSQL)) {
                    for (Map<String, Object> values : valuesList) {
                        // Falls back to fieldStrs when fields is absent. If neither exists, getMap
                        // returns null, the put below throws, and the catch turns that into the
                        // returned error text.
                        Map<String, Object> fieldValues =
                                values.containsKey("fields") ? MapUtils.getMap(values, "fields") : MapUtils.getMap(values, "fieldStrs");

                        // 新增 create_time 列
                        fieldValues.put("create_time", now);

                        Map<String, Object> tagValues = MapUtils.getMap(values, "tags");

                        // 子表名
                        pStmt.setString(1, makeSubTableName(measurement, columns, tagValues));

                        // 其他列
                        for (int i = 0; i < columns.size(); i++) {
                            // DESCRIBE types are uppercased before the lookup; the length is kept
                            // separately in the Column.
                            switch (TDengineDataType.of(columns.get(i).getType().toUpperCase())) {
                                case NULL:
                                    pStmt.setNull(i + 2, Types.NULL);
                                    break;
                                case BOOL:
                                    if (columns.get(i).getNote().equalsIgnoreCase("TAG")) {
                                        pStmt.setBoolean(i + 2, MapUtils.getBoolean(tagValues, columns.get(i).getField()));
                                    } else {
                                        pStmt.setBoolean(i + 2, MapUtils.getBoolean(fieldValues, columns.get(i).getField()));
                                    }
                                    break;
                                // Every integer type up to UINT is bound with setInt.
                                case TINYINT:
                                case UTINYINT:
                                case SMALLINT:
                                case USMALLINT:
                                case INT:
                                case UINT:
                                    if (columns.get(i).getNote().equalsIgnoreCase("TAG")) {
                                        pStmt.setInt(i + 2, MapUtils.getInteger(tagValues, columns.get(i).getField()));
                                    } else {
                                        pStmt.setInt(i + 2, MapUtils.getInteger(fieldValues, columns.get(i).getField()));
                                    }
                                    break;

                                // Both 64-bit integer types are bound with setLong.
                                case BIGINT:
                                case UBIGINT:
                                    if (columns.get(i).getNote().equalsIgnoreCase("TAG")) {
                                        pStmt.setLong(i + 2, MapUtils.getLong(tagValues, columns.get(i).getField()));
                                    } else {
                                        pStmt.setLong(i + 2, MapUtils.getLong(fieldValues, columns.get(i).getField()));
                                    }
                                    break;

                                case FLOAT:
                                    if (columns.get(i).getNote().equalsIgnoreCase("TAG")) {
                                        pStmt.setFloat(i + 2, MapUtils.getFloat(tagValues, columns.get(i).getField()));
                                    } else {
                                        pStmt.setFloat(i + 2, MapUtils.getFloat(fieldValues, columns.get(i).getField()));
                                    }
                                    break;

                                case DOUBLE:
                                    if (columns.get(i).getNote().equalsIgnoreCase("TAG")) {
                                        pStmt.setDouble(i + 2, MapUtils.getDouble(tagValues, columns.get(i).getField()));
                                    } else {
                                        pStmt.setDouble(i + 2, MapUtils.getDouble(fieldValues, columns.get(i).getField()));
                                    }
                                    break;

                                // getBytes uses the platform default charset.
                                case BINARY:
                                case VARBINARY:
                                    if (columns.get(i).getNote().equalsIgnoreCase("TAG")) {
                                        pStmt.setBytes(i + 2, MapUtils.getString(tagValues, columns.get(i).getField()).getBytes());
                                    } else {
                                        pStmt.setBytes(i + 2, MapUtils.getString(fieldValues, columns.get(i).getField()).getBytes());
                                    }
                                    break;

                                case VARCHAR:
                                case NCHAR:
                                case JSON:
                                case GEOMETRY:
                                    if (columns.get(i).getNote().equalsIgnoreCase("TAG")) {
                                        pStmt.setString(i + 2, MapUtils.getString(tagValues, columns.get(i).getField()));
                                    } else {
                                        pStmt.setString(i + 2, MapUtils.getString(fieldValues, columns.get(i).getField()));
                                    }
                                    break;

                                // Epoch milliseconds become a Timestamp, as for the time field and
                                // the create_time set above.
                                case TIMESTAMP:
                                    if (columns.get(i).getNote().equalsIgnoreCase("TAG")) {
                                        pStmt.setTimestamp(i + 2, new Timestamp(MapUtils.getLong(tagValues, columns.get(i).getField())));
                                    } else {
                                        pStmt.setTimestamp(i + 2, new Timestamp(MapUtils.getLong(fieldValues, columns.get(i).getField())));
                                    }
                                    break;

                                // Types not listed here bind nothing for this placeholder.
                                default:
                                    break;
                            }
                        }

                        // All rows go into a single batch; there is no chunking by size.
                        pStmt.addBatch();
                    }

                    int[] exeResult = pStmt.executeBatch();

                    // Logs how many batch results came back and the milliseconds elapsed since the
                    // start of the call.
                    logger.info(String.format("成功批量写入【%d】行数据至【%s】，花费毫秒数: %d", exeResult.length, measurement, System.currentTimeMillis() - beforeTime));
                    return "success";
                }
            }

        } catch (Exception e) {
            logger.error("批量写入数据至【{}.{}】失败", dbName, measurement, e);
            // On the WebSocket path, errors are returned as text rather than thrown.
            return e.toString();
        }
    }

    /**
     * 构造PreparedStatement需要执行的Insert SQL语句
     *
     * @param measurement 超级表
     * @param columns     字段列
     * @return PreparedStatement 的SQL语句
     */
    private String makePreparedStatementSQL(String measurement, List<Column> columns) {
        // INSERT INTO `db4`.`d1` (tbname,`create_time`,`name`,`value`,`fff`,`dd`) VALUES(?, ?, ?, ?, ?, ?)
        StringBuilder sb = new StringBuilder();

        // Example with columns time, current_value, qs and tag custom_property_id: INSERT INTO
        // `iiot`.`m` (tbname,`time`,`current_value`,`qs`,`custom_property_id`) VALUES (?,?,?,?,?).
        // The database is always dbName, and there is always one more placeholder than there are
        // columns.
        sb.append("INSERT INTO ").append("`").append(dbName).append("`").append(".").append("`").append(measurement)
          .append("`");
        sb.append(" (tbname,");
        for (Column column : columns) {
            sb.append("`").append(column.getField()).append("`,");
        }
        // Drops the trailing comma. With no columns it drops the comma after tbname, leaving
        // (tbname).
        sb.setLength(sb.length() - 1);
        sb.append(")");

        sb.append(" VALUES (");
        sb.append("?,");
        for (Column column : columns) {
            sb.append("?,");
        }
        sb.setLength(sb.length() - 1);
        sb.append(")");
        return sb.toString();
    }

    /**
     * 构造子表名
     *
     * @param measurement 超级表
     * @param columns     字段列
     * @param tagsValues  标签列及值
     * @return String
     */
    private String makeSubTableName(String measurement, List<Column> columns, Map<String, Object> tagsValues) {
        // Starts with MeasurementType's value for the supertable, then appends the value of each
        // TAG column in DESCRIBE order, joined by underscores; for example, prefix x with tag
        // values e1 and p1 gives x_e1_p1. A missing tag value appends null. The final setLength
        // drops the trailing underscore.
        StringBuilder sb = new StringBuilder();
        sb.append(MeasurementType.ofL(measurement).getV()).append("_");
        for (Column column : columns) {
            if (column.getNote().equalsIgnoreCase("TAG")) {
                sb.append(MapUtils.getString(tagsValues, column.getField())).append("_");
            }
        }
        sb.setLength(sb.length() - 1);
        return sb.toString();
    }

    /**
     * Writes parallel lists in which tagsList[i] and fieldsList[i] form row i, using multi-table
     * INSERT text of the form db.subtable USING db.measurement(tags) TAGS(values) (fields) VALUES
     * (values). Up to 4000 rows share one statement. Statements run in order on the shared
     * connection; the first failure stops the rest and returns the exception text, while
     * statements already run stay written. tagsList must be at least as long as fieldsList.
     */
    public String batchInsert(RecordSet rs, String database, String measurement, String retentionPolicy, List<Map<String, String>> tagsList, List<Map<String, Object>> fieldsList) {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }

        StringBuilder sbSql = new StringBuilder();
        StringBuilder sqlStr = new StringBuilder();

        StringBuilder subTName = new StringBuilder();
        StringBuilder tagStr = new StringBuilder();
        StringBuilder tagValueStr = new StringBuilder();
        StringBuilder fieldStr = new StringBuilder();
        StringBuilder fieldValueStr = new StringBuilder();
        List<String> sqls = new LinkedList<>();

        // An empty fieldsList builds no statement and returns success.
        int size = fieldsList.size();
        for (int i = 0; i < size; i++) {
            Map<String, Object> fieldMap = fieldsList.get(i);
            Map<String, String> tagMap = tagsList.get(i);

            // The builders are reused for every row, so each must be emptied first.
            sqlStr.setLength(0);
            subTName.setLength(0);
            tagStr.setLength(0);
            tagValueStr.setLength(0);
            fieldStr.setLength(0);
            fieldValueStr.setLength(0);

            // Sub-table naming: a row with current_value uses the value's class name plus the tag
            // values, e.g. Long_e1_p1. Alarm rows use sub_alarmId_entityId_isNot_alarmType, and
            // all other rows use sub_ plus the tag values. insert and deleteByTag build the same
            // names for their cases.
            if (fieldMap.containsKey("current_value")) {
                Object value = fieldMap.get("current_value");
                subTName.append(value.getClass().getSimpleName()).append("_").append(String.join("_", tagMap.values()));
            } else if (tagMap.containsKey("alarm_id") && tagMap.containsKey("entity_id")) {
                subTName.append("sub_").append(tagMap.get("alarm_id")).append("_").append(tagMap.get("entity_id")).append("_").append(tagMap.get("is_not")).append("_").append(tagMap.get("alarm_type"));
            } else {
                subTName.append("sub_").append(String.join("_", tagMap.values()));
            }

            for (Map.Entry<String, String> tagEntry : tagMap.entrySet()) {
                String key = tagEntry.getKey();
                String value = tagEntry.getValue();
                tagStr.append(key).append(",");
                tagValueStr.append(quoteSqlString(value)).append(",");
            }
            // Each tag map and field map needs at least one entry; an empty one makes
            // setLength(-1) throw, and that exception is not caught here.
            tagStr.setLength(tagStr.length() - 1);
            tagValueStr.setLength(tagValueStr.length() - 1);
            for (Map.Entry<String, Object> fieldEntry : fieldMap.entrySet()) {
                fieldStr.append(fieldEntry.getKey()).append(",");
                Object value = fieldEntry.getValue();
                if (value instanceof Number || value instanceof Boolean) {
                    fieldValueStr.append(value).append(",");
                } else {
                    fieldValueStr.append(quoteSqlString(value)).append(",");
                }
            }
            fieldStr.setLength(fieldStr.length() - 1);
            fieldValueStr.setLength(fieldValueStr.length() - 1);
            // Example: iiot.Double_e1_p1 USING
            // iiot.device_tag_value_double(entity_id,custom_property_id) TAGS('e1','p1')
            // (current_value,time) VALUES (3.5,1700000000000).
            sqlStr.append(database).append(".").append(subTName).append(" USING ").append(database).append(".").append(measurement)
                    .append("(").append(tagStr).append(") TAGS(").append(tagValueStr).append(") (").append(fieldStr).append(") VALUES (").append(fieldValueStr).append(") ");
            // Rows 0, 4000, 8000 and so on open a statement with insert into. Row 3999 closes it
            // unless it is the last row, and the last row always closes the final statement. So
            // 4001 rows give statements of 4000 and 1 rows, and 4000 rows give one statement.
            if (i % 4000 == 0) {
                sbSql.append("insert into ");
            }
            sbSql.append(sqlStr);
            if (i % 4000 == 3999 && i != size - 1) {
                sqls.add(sbSql.toString());
                sbSql.setLength(0);
            }
            if (i == size - 1) {
                sqls.add(sbSql.toString());
            }
        }
        // One Statement runs every chunk in sequence.
        try (Statement stmt = conn.createStatement()) {
            for (String sql : sqls) {
                stmt.execute(sql);
            }
            return "success";
        } catch (SQLException e) {
            logger.error("批量插入失败", e);
            return e.toString();
        }
    }

    /**
     * queryMin and its siblings below share one shape: a whole-range aggregate per
     * custom_property_id over every entityId_propertyId pair in [startTime, endTime). Only rows
     * with qs 'good' or '1' count, and the result is reshaped by queryGroupBy. A blank database
     * falls back to dbName.
     */
    public List<Map<String, Object>> queryMin(RecordSet rs, String database, String retentionPolicy, String measurement, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) throws SQLException {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        String sql = getAggregationSql(database, retentionPolicy, measurement, "min", "current_value", entityIds, customPropertyIds, startTime, endTime);
        return queryGroupBy(rs, sql);
    }


    /**
     * Uses max(current_value) per pair.
     */
    public List<Map<String, Object>> queryMax(RecordSet rs, String database, String retentionPolicy, String measurement, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime
    ) throws SQLException {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        String sql = getAggregationSql(database, retentionPolicy, measurement, "max", "current_value", entityIds, customPropertyIds, startTime, endTime);
        return queryGroupBy(rs, sql);

    }


    /**
     * Computes the mean with avg.
     */
    public List<Map<String, Object>> queryMean(RecordSet rs, String database, String retentionPolicy, String measurement, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) throws SQLException {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        String sql = getAggregationSql(database, retentionPolicy, measurement, "avg", "current_value", entityIds, customPropertyIds, startTime, endTime);
        return queryGroupBy(rs, sql);

    }

    /**
     * Uses sum(current_value) per pair.
     */
    public List<Map<String, Object>> querySum(RecordSet rs, String database, String retentionPolicy, String measurement, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) throws SQLException {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        String sql = getAggregationSql(database, retentionPolicy, measurement, "sum", "current_value", entityIds, customPropertyIds, startTime, endTime);
        return queryGroupBy(rs, sql);

    }

    /**
     * Computes the range with spread, the difference between the largest and smallest value.
     */
    public List<Map<String, Object>> queryRange(RecordSet rs, String database, String retentionPolicy, String measurement, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) throws SQLException {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        String sql = getAggregationSql(database, retentionPolicy, measurement, "spread", "current_value", entityIds, customPropertyIds, startTime, endTime);
        return queryGroupBy(rs, sql);
    }

    /**
     * Uses first, the earliest value in the range.
     */
    public List<Map<String, Object>> queryFirst(RecordSet rs, String database, String retentionPolicy, String measurement, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) throws SQLException {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        String sql = getAggregationSql(database, retentionPolicy, measurement, "first", "current_value", entityIds, customPropertyIds, startTime, endTime);
        return queryGroupBy(rs, sql);

    }

    /**
     * Uses last, the latest value in the range.
     */
    public List<Map<String, Object>> queryLast(RecordSet rs, String database, String retentionPolicy, String measurement, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) throws SQLException {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        String sql = getAggregationSql(database, retentionPolicy, measurement, "last", "current_value", entityIds, customPropertyIds, startTime, endTime);
        return queryGroupBy(rs, sql);

    }

    /**
     * Builds one aggregate per custom_property_id over [startTime, endTime), counting only rows
     * with qs 'good' or '1'. Without a time list, the id condition is an IN over every
     * entityId_propertyId pair; for example, e1 and e2 with p1 give 'e1_p1','e2_p1'. With a time
     * list, getConditionSqlByTimeList narrows each entity to its own ranges. variance is computed
     * as STDDEV squared and every other method as method(current_value). time is the ISO text of
     * each group's first timestamp.
     */
    private String getAggregationSql(String database, String retentionPolicy, String measurement, String method, String field, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> timeList) {
        String customPropertyIdCondition = "";
        if (timeList == null || timeList.size() == 0) {
            StringBuilder sbPid = new StringBuilder();
            for (String entityId : entityIds) {
                for (String customPropertyId : customPropertyIds) {
                    sbPid.append("'").append(entityId).append("_").append(customPropertyId).append("',");
                }
            }
            // An empty entity or property list leaves the builder empty, and setLength(-1) throws.
            sbPid.setLength(sbPid.length() - 1);
            customPropertyIdCondition = String.format("custom_property_id in (%s)", sbPid);
        } else {
            customPropertyIdCondition = getConditionSqlByTimeList(entityIds, customPropertyIds, timeList);
        }
        String methodField = String.format("%s(%s)", method, field);
        if ("variance".equals(method)) {
            // Example: a standard deviation of 2 gives 4.
            methodField = String.format("(STDDEV(%s) * STDDEV(%s))", field, field);
        }
        return String.format("select TO_ISO8601(FIRST(time), 'Z') as time,%s as `value`,custom_property_id from %s.%s " +
                "where %s and (qs='good' or qs='1') and time >= %s and time < %s group by " +
                "custom_property_id", methodField, database, measurement, customPropertyIdCondition, startTime, endTime);
    }

    /**
     * ORs one term per entity that has ranges: that entity's quoted pairs in an IN list, ANDed
     * with its [start_time, end_time) ranges ORed together. Example: e1 with ranges 0–10 and 20–30
     * and property p1 gives ((custom_property_id in ('e1_p1') and ((time >= 0 and time < 10) or
     * (time >= 20 and time < 30)))). Entities absent from timeList are left out, and with none
     * left the result is an empty string. start_time and end_time must be Long; an Integer fails
     * the cast.
     */
    private String getConditionSqlByTimeList(List<String> entityIds, List<String> customPropertyIds, List<Map<String, Object>> timeList) {
        List<String> entityIdConditionList = new ArrayList<>();
        for (String entityId : entityIds) {
            List<Map<String, Object>> timeByEntity = timeList.stream().filter(bean -> entityId.equals(bean.get("entity_id"))).collect(Collectors.toList());
            if (timeByEntity.size() == 0) {
                continue;
            }
            List<String> entityCustomPropertyIds = new ArrayList<>();
            for (String customPropertyId : customPropertyIds) {
                entityCustomPropertyIds.add(quoteSqlString(entityId + "_" + customPropertyId));
            }
            List<String> timeConditionList = new ArrayList<>();
            for (Map<String, Object> timeItem : timeByEntity) {
                Long startTimeByCondition = (Long) timeItem.get("start_time");
                Long endTimeByCondition = (Long) timeItem.get("end_time");
                String timeConditionItem = String.format("(time >= %s and time < %s)", startTimeByCondition, endTimeByCondition);
                timeConditionList.add(timeConditionItem);
            }
            String timeCondition = String.join(" or ", timeConditionList);
            String pidCondition = String.join(",", entityCustomPropertyIds);
            String conditionByEntity = String.format("(custom_property_id in (%s) and (%s))", pidCondition, timeCondition);
            entityIdConditionList.add(conditionByEntity);
        }
        if (entityIdConditionList.size() > 0) {
            return String.format("(%s)", String.join(" or ", entityIdConditionList));
        }
        return "";
    }

    /**
     * Returns one condition per entity range, rather than one per entity, each carrying that
     * entity's full pair list so callers can cut them into UNION ALL branches. Example: e1 with
     * ranges 0–10 and 20–30 and properties p1, p2 gives (time >= 0 and time < 10 and
     * custom_property_id in ('e1_p1','e1_p2')) plus the same condition for 20–30.
     */
    private List<String> getConditionUnionByTimeList(List<String> entityIds, List<String> customPropertyIds, List<Map<String, Object>> timeList) {
        List<String> entityIdConditionList = new ArrayList<>();
        for (String entityId : entityIds) {
            List<Map<String, Object>> timeByEntity = timeList.stream().filter(bean -> entityId.equals(bean.get("entity_id"))).collect(Collectors.toList());
            if (timeByEntity.size() == 0) {
                continue;
            }
            List<String> entityCustomPropertyIds = new ArrayList<>();
            for (String customPropertyId : customPropertyIds) {
                entityCustomPropertyIds.add(quoteSqlString(entityId + "_" + customPropertyId));
            }
            for (Map<String, Object> timeItem : timeByEntity) {
                Long startTimeByCondition = (Long) timeItem.get("start_time");
                Long endTimeByCondition = (Long) timeItem.get("end_time");
                String timeConditionItem = String.format("(time >= %s and time < %s and custom_property_id in (%s))",
                        startTimeByCondition,
                        endTimeByCondition,
                        String.join(",", entityCustomPropertyIds));
                entityIdConditionList.add(timeConditionItem);
            }
        }
        return entityIdConditionList;
    }

    /**
     * Whole-range form, with no time list.
     */
    private String getAggregationSql(String database, String retentionPolicy, String measurement, String method, String field, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return getAggregationSql(database, retentionPolicy, measurement, method, field, entityIds,
                customPropertyIds, startTime, endTime, null);
    }

    /**
     * Counts field for each distinct groupByStr combination under the filter, giving one output
     * entry per result row.
     */
    public List<Map<String, Object>> queryCountGroupByFilter(RecordSet rs, Filter filter, String database, String retentionPolicy, String measurement, String field, String groupByStr) throws SQLException {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        String sql = getCommonGroupSqlFromFilter(filter, database, measurement, "count", field, groupByStr);
        return queryCommonGroupBySql(rs, sql, groupByStr);
    }

    /**
     * groupByStr goes verbatim into both the select list and PARTITION BY, e.g.
     * entity_id,custom_property_id; there is no time window.
     */
    private String getCommonGroupSqlFromFilter(Filter filter, String database, String measurement, String method, String field, String groupByStr) {
        String whereSql = getWhereSqlByFilter(filter);
        return String.format("select TO_ISO8601(FIRST(time), 'Z') as time, %s, %s(%s) as `value`  from %s.%s " +
                " %s partition by %s  ", groupByStr, method, field, database, measurement, whereSql, groupByStr);
    }

    /**
     * Unlike queryGroupBy, rows are not merged. Each row becomes its own {tags, values} entry,
     * with the group columns moved into tags and time and value left in a one-element values list.
     * groupByStr is split on bare commas, so "a, b" looks up a column named " b" and gets null.
     */
    private List<Map<String, Object>> queryCommonGroupBySql(RecordSet rs, String sql, String groupByStr) throws SQLException {
        List<Map<String, Object>> queryResults = query(rs, sql);
        List<Map<String, Object>> result = new ArrayList<>();
        String[] tags = groupByStr.split(",");
        for (Map<String, Object> queryResult : queryResults) {
            Map<String, Object> tagData = new HashMap<>();
            for (String tag : tags) {
                tagData.put(tag, queryResult.get(tag));
                queryResult.remove(tag);
            }
            Map<String, Object> resultItem = new HashMap<>();
            resultItem.put("tags", tagData);
            resultItem.put("values", new ArrayList<Map<String, Object>>() {{
                add(queryResult);
            }});
            result.add(resultItem);
        }
        return result;
    }

    /**
     * Applies the same rules as getSqlFromFilter except like, which throws here.
     */
    private String getWhereSqlByFilter(Filter filter) {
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
                    whereSql.append(String.format("and time %s %s ", checkCompareOp(op), toTimeLiteral(value)));
                    continue;
                }
                field = checkFieldName(field);
                switch (op) {
                    case "=":
                    case "!=":
                    case ">":
                    case "<":
                    case ">=":
                    case "<=":
                        whereSql.append(String.format("and %s %s %s ", field, op, toSqlLiteral(value)));
                        break;
                    case "in":
                        List<Object> valueList = (List) value;
                        String ps = valueList.stream().map(p -> quoteSqlString(p)).collect(Collectors.joining(","));
                        whereSql.append(String.format("and %s in (%s) ", field, ps));
                        break;
                    default:
                        throw new AppException(String.format("不支持的逻辑符号:%s", op));
                }
            }
        }
        return whereSql.toString();
    }

    /**
     * Takes the last good-quality value per pair in each interval window over [startTime,
     * endTime), partitioned by groupBy. FILL(PREV) repeats the previous window's value into empty
     * windows, and queryGroupBy reshapes the results per custom_property_id.
     */
    public List<Map<String, Object>> queryLastGroup(RecordSet rs, String database, String retentionPolicy,
                                                    String measurement, List<String> entityIds, List<String> customPropertyIds,
                                                    Long startTime, Long endTime, String interval, String groupBy) throws SQLException {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        String sql = getLastGroupSql(database, measurement, entityIds, customPropertyIds, startTime, endTime, interval, groupBy);
        return queryGroupBy(rs, sql);
    }

    /**
     * startTime and endTime are primitives here, so a null Long from queryLastGroup throws on
     * unboxing. An empty id list makes setLength(-1) throw.
     */
    private String getLastGroupSql(String database, String measurement, List<String> entityIds, List<String> customPropertyIds,
                                   long startTime, long endTime, String interval, String groupBy) {
        StringBuilder sbPid = new StringBuilder();
        for (String entityId : entityIds) {
            for (String customPropertyId : customPropertyIds) {
                sbPid.append("'").append(entityId).append("_").append(customPropertyId).append("',");
            }
        }
        sbPid.setLength(sbPid.length() - 1);
        return String.format("select  TO_ISO8601(FIRST(time), 'Z') as time, FIRST(custom_property_id) as custom_property_id, " +
                        "last(current_value) as `value` from %s.%s where " +
                        "(qs='good' or qs='1') and custom_property_id in (%s) and time >= %s and time < %s partition by %s " +
                        "INTERVAL(%s) FILL(PREV)", database, measurement, sbPid,
                startTime, endTime, groupBy, interval);
    }


    /**
     * Delegates to updateRetentionPolicyForDatabase, so creating and updating both change the
     * database's KEEP; the policy name and default flag do not reach the SQL.
     */
    public void createRetentionPolicyForDatabase(RecordSet rs, String database, String policyName, String duration, Boolean isDefault) throws SQLException {
        updateRetentionPolicyForDatabase(rs, database, policyName, duration);
    }


    /**
     * Example: database iiot and duration 365d give ALTER DATABASE iiot KEEP 365d. The statement
     * is sent through query, so any failure throws, and a call that completes returns true.
     */
    public boolean updateRetentionPolicyForDatabase(RecordSet rs, String database, String policyName, String duration) throws SQLException {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        String sql = String.format("ALTER DATABASE %s KEEP %s", database, duration);
        query(rs, sql);
        return true;
    }


    /**
     * Goes through rs.call with the configured dbName; replication does not reach the SQL.
     */
    public void createRetentionPolicy(RecordSet rs, String policyName, String duration, int replication, Boolean isDefault) {
        rs.call("createRetentionPolicyForDatabase", dbName, policyName, duration, isDefault);
    }


    /**
     * Reads SHOW CREATE DATABASE and reports whether the Create Database text contains policyName
     * anywhere, so any substring of the statement, such as KEEP, also counts as present. A blank
     * policyName throws.
     */
    public boolean existsRetentionPolicyForDatabase(RecordSet rs, String database, String policyName) throws SQLException {
        if (StringUtils.isBlank(policyName)) {
            throw new IllegalArgumentException("policyName参数不能为空");
        }
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        String sql = String.format("show create database %s", database);
        List<Map<String, Object>> queryResult = query(rs, sql);
        boolean result = false;
        if (Objects.isNull(queryResult) || queryResult.isEmpty()) {
            return result;
        }
        Map<String, Object> map = queryResult.get(0);
        if (!map.containsKey("Create Database")) {
            return false;
        }
        String policyString = (String) map.get("Create Database");
        return policyString.contains(policyName);
    }


    /**
     * Returns the whole days of the first KEEP value, or 0 when the statement is missing or has no
     * minute-suffixed KEEP.
     */
    public int getRetentionPolicyDayForDatabase(RecordSet rs, String database, String policyName) throws SQLException {
        if (StringUtils.isBlank(database)) {
            database = dbName;
        }
        String sql = String.format("show create database %s", database);
        //{Create Database=CREATE DATABASE `other` BUFFER 96 CACHELAST 0 COMP 2 DURATION 10D
        // WAL_FSYNC_PERIOD 3000 MAXROWS 4096 MINROWS 100 STT_TRIGGER 1 KEEP 5256m,5256m,5256m
        // PAGES 256 PAGESIZE 4 PRECISION 'ms' REPLICA 1 WAL_LEVEL 2 VGROUPS 2 SINGLE_STABLE 0 TABLE_PREFIX 0, Database=other}
        List<Map<String, Object>> queryResult = query(rs, sql);
        int result = 0;
        if (Objects.isNull(queryResult) || queryResult.isEmpty()) {
            return result;
        }
        Map<String, Object> map = queryResult.get(0);
        if (!map.containsKey("Create Database")) {
            return result;
        }
        String policyString = (String) map.get("Create Database");
        return parseKeepTime(policyString);
    }

    /**
     * Finds KEEP followed by minute values, e.g. KEEP 525600m,525600m,525600m, strips the leading
     * KEEP and converts the first value to days. A KEEP written in another unit does not match and
     * yields 0.
     */
    public int parseKeepTime(String createStatement) {
        String pattern = "KEEP\\s(\\d+m)(,\\d+m)*";
        Pattern regex = Pattern.compile(pattern);
        Matcher matcher = regex.matcher(createStatement);

        if (matcher.find()) {
            String keepStr = matcher.group(0).replace("KEEP ", "");
            return calculateDaysFromKeepString(keepStr);
        }

        return 0;
    }

    /**
     * The day count is truncated toward zero: 525600m gives 365 days, while 2879m is 1.999… days
     * and gives 1.
     */
    private int calculateDaysFromKeepString(String keepStr) {
        double days = 0;
        String[] keepValues = keepStr.split(",");

        // 只取第一个KEEP值（分钟）换算为天数
        if (keepValues.length > 0) {
            String[] parts = keepValues[0].trim().split("m");
            String value = parts[0];
            int numericValue = Integer.parseInt(value);
            days = numericValue / 1440.0;
        }

        return (int) days;
    }

    /**
     * Whole-range maximum per pair over the int and double tables, flattened by
     * installAggregationResult with time set to startTime. HashSet order decides which table's
     * rows come first. Any exception is logged and returns an empty list, dropping rows already
     * collected from the other table.
     */
    @SDK.MethodService(description = "最大值")
    public List<Map<String, Object>> max(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                         Long startTime, Long endTime) {
        try {
            List<Map<String, Object>> result = new ArrayList<>();
            Set<String> measurements = new HashSet<>();
            measurements.add("device_tag_value_int");
            measurements.add("device_tag_value_double");
            for (String measurement : measurements) {
                String sql = getAggregationSql(dbName, "", measurement, "max", "current_value",
                        entityIds, customPropertyIds, startTime, endTime);
                List<Map<String, Object>> groupResult = queryGroupBy(rs, sql);
                installAggregationResult(groupResult, result, startTime);
            }
            return result;
        } catch (Exception e) {
            logger.error("tdStore 查询max异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}",
                    rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }

    /**
     * Keeps only the first value row of each group, merges its tags over it and replaces time with
     * startTime. Example: {tags: {entity_id: e1, custom_property_id: p1}, values: [{time: iso
     * text, value: 7}]} becomes {entity_id: e1, custom_property_id: p1, value: 7, time:
     * startTime}. On duplicate keys the tag values win.
     */
    private void installAggregationResult(List<Map<String, Object>> groupResult,
                                          List<Map<String, Object>> result, Long startTime) {
        if (Objects.isNull(groupResult) || groupResult.isEmpty()) {
            return;
        }
        for (Map<String, Object> groupMap : groupResult) {
            List<Map<String, Object>> valueMap = (List<Map<String, Object>>) groupMap.get("values");
            Map tagMap = (Map) groupMap.get("tags");
            Map<String, Object> tempMap = new HashMap<>();
            tempMap.putAll(valueMap.get(0));
            tempMap.putAll(tagMap);
            tempMap.put("time", startTime);
            result.add(tempMap);
        }
    }

    /**
     * Same as max, using min.
     */
    @SDK.MethodService(description = "最小值")
    public List<Map<String, Object>> min(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                         Long startTime, Long endTime) {
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        try {
            for (String measurement : measurements) {
                String sql = getAggregationSql(dbName, "", measurement, "min", "current_value",
                        entityIds, customPropertyIds, startTime, endTime);
                List<Map<String, Object>> groupResult = queryGroupBy(rs, sql);
                installAggregationResult(groupResult, result, startTime);
            }
            return result;
        } catch (Exception e) {
            logger.error("tdStore 查询min异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}",
                    rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }

    /**
     * Same as max, using avg. The int and double tables are queried separately, so a pair stored
     * in both gets two averages.
     */
    @SDK.MethodService(description = "平均值")
    public List<Map<String, Object>> avg(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                         Long startTime, Long endTime) {
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        try {
            for (String measurement : measurements) {
                String sql = getAggregationSql(dbName, "", measurement, "avg", "current_value",
                        entityIds, customPropertyIds, startTime, endTime);
                List<Map<String, Object>> groupResult = queryGroupBy(rs, sql);
                installAggregationResult(groupResult, result, startTime);
            }
            return result;
        } catch (Exception e) {
            logger.error("tdStore 查询avg异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}",
                    rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }

    /**
     * Same as max, using sum.
     */
    @SDK.MethodService(description = "求和值")
    public List<Map<String, Object>> sum(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                         Long startTime, Long endTime) {
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        try {
            for (String measurement : measurements) {
                String sql = getAggregationSql(dbName, "", measurement, "sum", "current_value",
                        entityIds, customPropertyIds, startTime, endTime);
                List<Map<String, Object>> groupResult = queryGroupBy(rs, sql);
                installAggregationResult(groupResult, result, startTime);
            }
            return result;
        } catch (Exception e) {
            logger.error("tdStore 查询sum异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}",
                    rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }

    /**
     * Also covers the string and boolean tables, since first needs no arithmetic; otherwise it
     * works like max.
     */
    @SDK.MethodService(description = "第一条值")
    public List<Map<String, Object>> first(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                           Long startTime, Long endTime) {
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_string");
        measurements.add("device_tag_value_boolean");
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        try {
            for (String measurement : measurements) {
                String sql = getAggregationSql(dbName, "", measurement, "first", "current_value",
                        entityIds, customPropertyIds, startTime, endTime);
                List<Map<String, Object>> groupResult = queryGroupBy(rs, sql);
                installAggregationResult(groupResult, result, startTime);
            }
            return result;
        } catch (Exception e) {
            logger.error("tdStore 查询first异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}",
                    rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }

    /**
     * Median per pair over the numeric tables. It counts good-quality rows per pair, then builds
     * one UNION ALL query per page of pairs that reads the middle row or rows in ascending value
     * order. Any exception logs and returns an empty list.
     */
    @SDK.MethodService(description = "中位数值")
    public List<Map<String, Object>> middle(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                            Long startTime, Long endTime) {
        try {
            List<Map<String, Object>> result = new ArrayList<>();
            Set<String> measurements = new HashSet<>();
            measurements.add("device_tag_value_int");
            measurements.add("device_tag_value_double");
            for (String measurement : measurements) {
                List<Map<String, Object>>
                        countsList =
                        countByMeasurement(rs, entityIds, customPropertyIds, startTime,
                                endTime, measurement);
                // Pairs are taken 100 at a time and each page becomes one query, so 250 pairs give
                // pages of 100, 100 and 50.
                int pageSize = 100;
                int pageCount = (countsList.size() + pageSize - 1) / pageSize;
                for (int i = 0; i < pageCount; i++) {
                    List<Map<String, Object>>
                            currentList =
                            countsList.stream().skip(i * pageSize).limit(pageSize).collect(Collectors.toList());
                    List<String> sqlList = new ArrayList<>();
                    String sql;
                    for (Map<String, Object> counts : currentList) {
                        String entityId = MapUtils.getString(counts, "entity_id");
                        String custom_property_id = MapUtils.getString(counts, "custom_property_id");
                        int count = MapUtils.getIntValue(counts, "value");
                        // Zero-count pairs add no branch, and a page made only of such pairs runs
                        // no query.
                        if (count == 0) {
                            continue;
                        } else if (count % 2 == 1) {
                            // An odd count n takes the single row at offset n/2 in ascending
                            // order; for example, n = 5 reads offset 2, the third smallest value.
                            sql = String.format("" +
                                    "select * from (" +
                                    "select time,current_value as `value`,'%s' as entity_id,'%s' as custom_property_id " +
                                    "from " +
                                    "%s.%s where custom_property_id='%s' and (qs='good' or qs='1') and time>=%s and time<%s order by current_value limit 1 offset %s" +
                                    ")", entityId, custom_property_id, dbName, measurement, entityId + "_" + custom_property_id, startTime, endTime,
                                    count / 2);
                        } else {
                            // An even count n averages the two rows starting at offset n/2 - 1;
                            // for example, n = 4 reads offsets 1 and 2.
                            sql = String.format("select first(time) as time, avg(current_value) as `value`,'%s' as entity_id,'%s' as custom_property_id " +
                                            "from (select current_value,time from %s.%s where  custom_property_id='%s' and (qs='good' or qs='1') and time >= %s and time < %s order by current_value limit 2 offset %s" +
                                            ")",
                                    entityId, custom_property_id, dbName, measurement, entityId + "_" + custom_property_id, startTime, endTime,
                                    count / 2 - 1);
                        }
                        sqlList.add(sql);
                    }
                    if (sqlList.size() > 0) {
                        List<Map<String, Object>>
                                currentResult =
                                query(rs, String.join(" union all ", sqlList));
                        for (Map<String, Object> item : currentResult) {
                            // Every median row is stamped with startTime, replacing the row time
                            // from the query.
                            item.put("time", startTime);
                        }
                        result.addAll(currentResult);
                    }
                }
            }
            return result;
        } catch (Exception e) {
            logger.error("tdStore 查询middle异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}",
                    rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }

    /**
     * Works like first but uses last. adjacentData and aggAdjacentByTimeList call it for the value
     * just before their range.
     */
    @SDK.MethodService(description = "最后一条值")
    public List<Map<String, Object>> last(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                          Long startTime, Long endTime) {
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_string");
        measurements.add("device_tag_value_boolean");
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        try {
            for (String measurement : measurements) {
                String sql = getAggregationSql(dbName, "", measurement, "last", "current_value",
                        entityIds, customPropertyIds, startTime, endTime);
                List<Map<String, Object>> groupResult = queryGroupBy(rs, sql);
                installAggregationResult(groupResult, result, startTime);
            }
            return result;
        } catch (Exception e) {
            logger.error("tdStore 查询last异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}",
                    rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }

    /**
     * Row count per pair over all four tables; value holds the count and time is startTime.
     */
    @SDK.MethodService(description = "计数值")
    public List<Map<String, Object>> count(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                           Long startTime, Long endTime) {
        return countByMeasurement(rs, entityIds, customPropertyIds, startTime, endTime, null);
    }

    /**
     * Number of distinct values per pair over all four tables. An empty id list makes
     * setLength(-1) throw, and nothing here catches it.
     */
    @SDK.MethodService(description = "去重计数值")
    public List<Map<String, Object>> discount(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                              Long startTime, Long endTime) {
        StringBuilder sbPid = new StringBuilder();
        for (String entityId : entityIds) {
            for (String customPropertyId : customPropertyIds) {
                sbPid.append("'").append(entityId).append("_").append(customPropertyId).append("',");
            }
        }
        sbPid.setLength(sbPid.length() - 1);
        String customPropertyIdCondition = String.format("custom_property_id in (%s)", sbPid);
        return aggDisCountByCondition(rs, startTime, endTime, customPropertyIdCondition);
    }

    /**
     * Builds one equality condition per pair. aggStateByCondition runs each as its own UNION ALL
     * branch in every table and returns the state segments with their durations.
     */
    @SDK.MethodService(description = "状态聚合值")
    public List<Map<String, Object>> state(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                           Long startTime, Long endTime) {
        List<String> conditionList = new ArrayList<>();
        for (String entityId : entityIds) {
            for (String customPropertyId : customPropertyIds) {
                String condition = String.format("custom_property_id='%s_%s'", entityId, customPropertyId);
                conditionList.add(condition);
            }
        }
        return aggStateByCondition(rs, startTime, endTime, conditionList);
    }

    /**
     * Uses spread per pair over the numeric tables, in the same way as max.
     */
    @SDK.MethodService(description = "极差值")
    public List<Map<String, Object>> spread(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                            Long startTime, Long endTime) {
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        try {
            for (String measurement : measurements) {
                String sql = getAggregationSql(dbName, "", measurement, "spread", "current_value",
                        entityIds, customPropertyIds, startTime, endTime);
                List<Map<String, Object>> groupResult = queryGroupBy(rs, sql);
                installAggregationResult(groupResult, result, startTime);
            }
            return result;
        } catch (Exception e) {
            logger.error("tdStore 查询spread异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}",
                    rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }

    /**
     * Computes STDDEV squared through getAggregationSql.
     */
    @SDK.MethodService(description = "方差")
    public List<Map<String, Object>> variance(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                              Long startTime, Long endTime) {
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        try {
            for (String measurement : measurements) {
                String sql = getAggregationSql(dbName, "", measurement, "variance", "current_value",
                        entityIds, customPropertyIds, startTime, endTime);
                List<Map<String, Object>> groupResult = queryGroupBy(rs, sql);
                installAggregationResult(groupResult, result, startTime);
            }
            return result;
        } catch (Exception e) {
            logger.error("tdStore 查询sum异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}",
                    rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }

    }

    /**
     * Standard deviation per pair over the numeric tables.
     */
    @SDK.MethodService(description = "标准差")
    public List<Map<String, Object>> stddev(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                            Long startTime, Long endTime) {
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        try {
            for (String measurement : measurements) {
                String sql = getAggregationSql(dbName, "", measurement, "stddev", "current_value",
                        entityIds, customPropertyIds, startTime, endTime);
                List<Map<String, Object>> groupResult = queryGroupBy(rs, sql);
                installAggregationResult(groupResult, result, startTime);
            }
            return result;
        } catch (Exception e) {
            logger.error("tdStore 查询sum异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}",
                    rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }

    /**
     * Adjacent values per raw row, where AdjacentUtils combines each value with the previous value
     * of its pair.
     */
    @SDK.MethodService(description = "相邻和")
    public List<Map<String, Object>> adjacentSum(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        return adjacentData(rs, AdjacentType.ADJACENT_SUM, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "相邻差")
    public List<Map<String, Object>> adjacentDiff(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        // Same as adjacentSum, using the ADJACENT_DIFF combination.
        return adjacentData(rs, AdjacentType.ADJACENT_DIFF, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "相邻和")
    public List<Map<String, Object>> adjacentMulti(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        // Same as adjacentSum, using the ADJACENT_MULTI combination.
        return adjacentData(rs, AdjacentType.ADJACENT_MULTI, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "相邻和")
    public List<Map<String, Object>> adjacentDiffRate(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        // Same as adjacentSum, using the ADJACENT_DIFF_RATE combination.
        return adjacentData(rs, AdjacentType.ADJACENT_DIFF_RATE, entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * Returns raw rows of one table for every pair in [startTime, endTime), oldest first, paged by
     * limit and offset. Each row is split at the first underscore into entity_id and
     * custom_property_id, and time becomes epoch milliseconds. A failed query returns an empty
     * list.
     */
    @SDK.MethodService(description = "历史工况，分页查询")
    public List<Map<String, Object>> searchDataPage(RecordSet rs, String measurement, List<String> entityIds,
                                                    List<String> customPropertyIds,
                                                    Long startTime, Long endTime, Integer limit, Integer offset) {
        List<String> finalCustomPropertyIds = new ArrayList<>();
        for (String entityId : entityIds) {
            for (String customPropertyId : customPropertyIds) {
                String finalCustomPropertyId = entityId + "_" + customPropertyId;
                finalCustomPropertyIds.add(finalCustomPropertyId);
            }
        }
        String sql = getQuerySql(measurement, finalCustomPropertyIds, startTime, endTime, limit, offset);
        List<Map<String, Object>> queryList = null;
        try {
            queryList = query(rs, sql);
        } catch (SQLException e) {
            logger.error("查询td异常:{}", sql, e);
            return new ArrayList<>();
        }
        if (queryList == null || queryList.size() == 0) {
            return new ArrayList<>();
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> item : queryList) {
            String customPropertyId = (String) item.get("custom_property_id");
            Double currentValue = Double.parseDouble(item.get("current_value").toString());
            Map<String, Object> resultItem = new HashMap<>();
            resultItem.put("current_value", item.get("current_value"));
            int customPropertyIdIndex = customPropertyId.indexOf("_");
            resultItem.put("entity_id", customPropertyId.substring(0, customPropertyIdIndex));
            resultItem.put("custom_property_id", customPropertyId.substring(customPropertyIdIndex + 1));
            resultItem.put("time", DateUtil.objToTimeMillis(item.get("time")));
            result.add(resultItem);
        }
        return result;
    }

    @SDK.MethodService(description = "获取相邻和、差等用到的表")
    public List<String> getAdjacentMeasurements(RecordSet rs) {
        // The two numeric tables that adjacentData reads.
        List<String> measurements = new ArrayList<>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        return measurements;
    }

    @SDK.MethodService(description = "adjacentSumByTimeList查询条件滤波极 相邻和值")
    public List<Map<String, Object>> adjacentSumByTimeList(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> entityIdTimeList) {
        // Adjacent sum limited to each entity's time ranges; see aggAdjacentByTimeList.
        return aggAdjacentByTimeList(rs, AdjacentType.ADJACENT_SUM, entityIds, customPropertyIds, startTime, endTime, entityIdTimeList);
    }

    @SDK.MethodService(description = "adjacentDiffByTimeList查询条件滤波极 相邻差值")
    public List<Map<String, Object>> adjacentDiffByTimeList(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> entityIdTimeList) {
        // Adjacent difference limited to each entity's time ranges.
        return aggAdjacentByTimeList(rs, AdjacentType.ADJACENT_DIFF, entityIds, customPropertyIds, startTime, endTime, entityIdTimeList);
    }

    @SDK.MethodService(description = "adjacentMultiByTimeList查询条件滤波极 相邻差值")
    public List<Map<String, Object>> adjacentMultiByTimeList(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> entityIdTimeList) {
        // Adjacent product limited to each entity's time ranges.
        return aggAdjacentByTimeList(rs, AdjacentType.ADJACENT_MULTI, entityIds, customPropertyIds, startTime, endTime, entityIdTimeList);
    }


    @SDK.MethodService(description = "adjacentDiffRateByTimeList查询条件滤波极 相邻变化率值")
    public List<Map<String, Object>> adjacentDiffRateByTimeList(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime, List<Map<String, Object>> entityIdTimeList) {
        // Adjacent change rate limited to each entity's time ranges.
        return aggAdjacentByTimeList(rs, AdjacentType.ADJACENT_DIFF_RATE, entityIds, customPropertyIds, startTime, endTime, entityIdTimeList);
    }

    @SDK.MethodService(description = "按时间分组取最大值")
    public List<Map<String, Object>> maxByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Integer interval, Long startTime, Long endTime) {
        // Maximum per pair in each window; interval is in seconds.
        return aggregationByTime(rs, "max", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "按时间分组取最小值")
    public List<Map<String, Object>> minByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Integer interval, Long startTime, Long endTime) {
        // Minimum per pair in each window of interval seconds.
        return aggregationByTime(rs, "min", interval, entityIds, customPropertyIds, startTime, endTime);
    }


    @SDK.MethodService(description = "按时间分组取求和值")
    public List<Map<String, Object>> sumByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Integer interval, Long startTime, Long endTime) {
        // Sum per pair in each window of interval seconds.
        return aggregationByTime(rs, "sum", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "按时间分组取平均值")
    public List<Map<String, Object>> avgByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Integer interval, Long startTime, Long endTime) {
        // Average per pair in each window of interval seconds.
        return aggregationByTime(rs, "avg", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "按时间分组取第一条值")
    public List<Map<String, Object>> firstByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Integer interval, Long startTime, Long endTime) {
        // First value per pair in each window of interval seconds.
        return aggregationByTime(rs, "first", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "按时间分组取中位数值")
    public List<Map<String, Object>> middleByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Integer interval, Long startTime, Long endTime) throws SQLException {
        // Runs middle on consecutive windows [start, start + interval seconds) until start reaches
        // endTime. For example, startTime 0, endTime 25000 and interval 10 give windows 0–10000,
        // 10000–20000 and 20000–30000. Each result carries its window start as time. interval must
        // be positive for the loop to advance, and interval * 1000L is computed as a long.
        List<Map<String, Object>> result = new ArrayList<>();
        long start = startTime;
        long end = startTime + interval * 1000L;
        while (start < endTime) {
            List<Map<String, Object>> curResult = middle(rs, entityIds, customPropertyIds, start, end);
            if (CollectionUtils.isNotEmpty(curResult)) {
                result.addAll(curResult);
            }
            start = end;
            end += interval * 1000L;
        }
        return result;
    }

    @SDK.MethodService(description = "按时间分组取最后一条值")
    public List<Map<String, Object>> lastByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Integer interval, Long startTime, Long endTime) {
        // Last value per pair in each window of interval seconds.
        return aggregationByTime(rs, "last", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "按时间分组取计数值")
    public List<Map<String, Object>> countByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Integer interval, Long startTime, Long endTime) {
        // Row count per pair in each window of interval seconds.
        return aggregationByTime(rs, "count", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "按时间分组取极差值")
    public List<Map<String, Object>> spreadByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Integer interval, Long startTime, Long endTime) {
        // Spread per pair in each window of interval seconds.
        return aggregationByTime(rs, "spread", interval, entityIds, customPropertyIds, startTime, endTime);
    }

    @SDK.MethodService(description = "按时间分组取去重计数值")
    public List<Map<String, Object>> discountByTime(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                                    Integer interval, Long startTime, Long endTime) {
        // Distinct-value count per pair per window over all four tables. The inner query keeps one
        // row per pair and value in each window, and the outer query counts those rows; values 1,
        // 1, 2 in one window give 2. interval is in seconds and gets an s suffix, so 60 becomes
        // interval(60s).
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_string");
        measurements.add("device_tag_value_boolean");
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        StringBuilder sbPid = new StringBuilder();
        for (String entityId : entityIds) {
            for (String customPropertyId : customPropertyIds) {
                sbPid.append("'").append(entityId).append("_").append(customPropertyId).append("',");
            }
        }
        sbPid.setLength(sbPid.length() - 1);
        for (String measurement : measurements) {
            String sql = String.format("select _wstart as time,custom_property_id,count(current_value) as value from (\n" +
                    "select first(time) as time,current_value,custom_property_id from %s.%s where custom_property_id in(%s) and (qs='good' or qs='1') " +
                    "and time >= %s and time < %s partition by custom_property_id,current_value interval(%ss)\n) partition by custom_property_id interval(%ss)",
                    dbName, measurement, sbPid, startTime, endTime, interval, interval);
            // Runs through rs.call("query"). Rows whose id has no underscore are skipped below.
            List<Map<String, Object>> temps = (List<Map<String, Object>>) rs.call("query", sql);
            if (CollectionUtils.isEmpty(temps)) {
                continue;
            }
            for (Map<String, Object> temp : temps) {
                String tempStr = (String) temp.get("custom_property_id");
                String[] parts = tempStr.split("_", 2);
                if (parts.length != 2) {
                    continue;
                }
                String entityId = parts[0];
                String customPropertyId = parts[1];
                Object value = temp.get("value");
                Object time = temp.get("time");
                Map<String, Object> map = new HashMap<>();
                map.put("time", time);
                map.put("entity_id", entityId);
                map.put("custom_property_id", customPropertyId);
                map.put("value", value);
                result.add(map);
            }
        }
        return result;
    }

    @SDK.MethodService(description = "查询条件滤波的时间段")
    public List<Map<String, Object>> searchTimeList(RecordSet rs, List<String> entityIds, String condition, Long startTime, Long endTime) {
        // Turns a condition expression into time ranges. It parses the expression as a Filter and
        // takes every field it mentions as a property id. Each property's state is seeded with its
        // last value in [0, startTime), stamped startTime - 1, and the state segments in
        // [startTime, endTime) are added. The combined list goes to the iiot_poland model's
        // parsePolandList. A blank condition, a query error or no data gives an empty list.
        List<Map<String, Object>> result = new ArrayList<>();
        if (StringUtils.isBlank(condition)) {
            return result;
        }
        Filter filter = Filter.parse(condition);
        List<String> propertyIds = FilterUtils.getAllConditionFields(filter);
        List<Map<String, Object>> propertyStateList = new ArrayList<>();
        try {
            List<Map<String, Object>>
                    lastPropertyData =
                    (List<Map<String, Object>>) rs.call("last", entityIds, propertyIds, 0L, startTime);
            if (lastPropertyData != null && lastPropertyData.size() > 0) {
                for (Map<String, Object> propertyItem : lastPropertyData) {
                    // startTime - 1 places the seed value just before the first in-range segment.
                    propertyItem.put("time", startTime - 1);
                }
                propertyStateList.addAll(lastPropertyData);
            }
            List<Map<String, Object>>
                    statePropertyData =
                    (List<Map<String, Object>>) rs.call("state", entityIds, propertyIds, startTime, endTime);
            if (statePropertyData != null && statePropertyData.size() > 0) {
                for (Map<String, Object> propertyItem : statePropertyData) {
                    Object time = propertyItem.get("time");
                    // Segment times arrive as Timestamp or Date and are turned into epoch
                    // milliseconds to match the seed times.
                    if (time instanceof Timestamp) {
                        propertyItem.put("time", ((Timestamp) time).getTime());
                    } else if (time instanceof Date) {
                        propertyItem.put("time", ((Date) time).getTime());
                    }
                }
                propertyStateList.addAll(statePropertyData);
            }
        } catch (Exception e) {
            logger.error("条件滤波异常, 实体id:{}, 条件：{}, 开始时间:{}, 结束时间:{}", entityIds, condition, startTime, endTime);
            return new ArrayList<>();
        }
        if (propertyStateList.size() == 0) {
            return new ArrayList<>();
        }
        List<Map<String, Object>>
                timeList =
                (List<Map<String, Object>>) rs.getMeta().get("iiot_poland").call("parsePolandList", condition,
                        propertyStateList,
                        endTime);
        if (timeList.size() > 0) {
            for (Map<String, Object> timeItem : timeList) {
                // A range still open at the end is closed at endTime.
                if (timeItem.get("start_time") != null && timeItem.get(
                        "end_time") == null) {
                    timeItem.put("end_time", endTime);
                }

            }
        }
        return timeList;
    }

    @SDK.MethodService(description = "查询时间段内的最大值")
    public List<Map<String, Object>> maxByTimeList(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                                   Long startTime, Long endTime, List<Map<String, Object>> timeList) {
        // Whole-range maximum restricted to each entity's ranges; see aggByTimeList.
        return aggByTimeList(rs, "max", entityIds, customPropertyIds, startTime, endTime, timeList);
    }


    @SDK.MethodService(description = "查询时间段内的最小值")
    public List<Map<String, Object>> minByTimeList(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                                   Long startTime, Long endTime, List<Map<String, Object>> timeList) {
        // Whole-range minimum restricted to each entity's ranges.
        return aggByTimeList(rs, "min", entityIds, customPropertyIds, startTime, endTime, timeList);
    }


    @SDK.MethodService(description = "查询时间段内的求和值")
    public List<Map<String, Object>> sumByTimeList(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                                   Long startTime, Long endTime, List<Map<String, Object>> timeList) {
        // Sum restricted to each entity's ranges.
        return aggByTimeList(rs, "sum", entityIds, customPropertyIds, startTime, endTime, timeList);
    }

    @SDK.MethodService(description = "查询时间段内的平均值")
    public List<Map<String, Object>> avgByTimeList(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                                   Long startTime, Long endTime, List<Map<String, Object>> timeList) {
        // Average restricted to each entity's ranges.
        return aggByTimeList(rs, "avg", entityIds, customPropertyIds, startTime, endTime, timeList);
    }

    @SDK.MethodService(description = "查询时间段内的第一条值")
    public List<Map<String, Object>> firstByTimeList(RecordSet rs, List<String> entityIds,
                                                     List<String> customPropertyIds, Long startTime, Long endTime,
                                                     List<Map<String, Object>> timeList) {
        // First value restricted to each entity's ranges; it also covers the string and boolean
        // tables.
        return aggByTimeList(rs, "first", entityIds, customPropertyIds, startTime, endTime, timeList);
    }

    @SDK.MethodService(description = "查询时间段内的最后一条值")
    public List<Map<String, Object>> lastByTimeList(RecordSet rs, List<String> entityIds,
                                                    List<String> customPropertyIds, Long startTime, Long endTime,
                                                    List<Map<String, Object>> timeList) {
        // Last value restricted to each entity's ranges; it also covers the string and boolean
        // tables.
        return aggByTimeList(rs, "last", entityIds, customPropertyIds, startTime, endTime, timeList);
    }

    @SDK.MethodService(description = "查询时间段内的极差值")
    public List<Map<String, Object>> spreadByTimeList(RecordSet rs, List<String> entityIds,
                                                      List<String> customPropertyIds, Long startTime, Long endTime,
                                                      List<Map<String, Object>> timeList) {
        // Spread restricted to each entity's ranges.
        return aggByTimeList(rs, "spread", entityIds, customPropertyIds, startTime, endTime, timeList);
    }

    @SDK.MethodService(description = "查询时间段内的中位数值")
    public List<Map<String, Object>> middleByTimeList(RecordSet rs, List<String> entityIds,
                                                      List<String> customPropertyIds, Long startTime, Long endTime,
                                                      List<Map<String, Object>> timeList) {
        // Median per pair restricted to each entity's ranges. Counts come from aggCountByCondition
        // for each numeric table, and one query per counted pair reads its middle rows. A null or
        // empty timeList returns an empty list.
        if (timeList == null || timeList.size() == 0) {
            return new ArrayList<>();
        }
        String customPropertyIdCondition = getConditionSqlByTimeList(entityIds, customPropertyIds, timeList);
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        try {
            for (String measurement : measurements) {
                for (Map<String, Object> counts : aggCountByCondition(rs, startTime, endTime, customPropertyIdCondition, measurement)) {
                    // The middle value of an odd count, the mean of the middle two of an even count
                    int count = MapUtils.getIntValue(counts, "value");
                    // Count 5 gives limit 1 offset 2, and count 4 gives limit 2 offset 1 with the
                    // two values averaged. The range condition is repeated and the pair is matched
                    // exactly, so rows outside the ranges do not shift the offset. A failure in
                    // any query logs and returns an empty list.
                    String sql = String.format("select avg(current_value) as `value` from (select current_value from %s.%s where %s " +
                                    "and custom_property_id=%s and (qs='good' or qs='1') and time >= %s and time < %s order by current_value limit %s offset %s)",
                            dbName, measurement, customPropertyIdCondition,
                            quoteSqlString(MapUtils.getString(counts, "entity_id") + "_" + MapUtils.getString(counts, "custom_property_id")),
                            startTime, endTime, 2 - count % 2, (count - 1) / 2);
                    Map<String, Object> row = new HashMap<>(counts);
                    row.put("value", query(rs, sql).get(0).get("value"));
                    result.add(row);
                }
            }
            return result;
        } catch (Exception e) {
            logger.error("tdStore 查询middleByTimeList异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}",
                    rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }

    @SDK.MethodService(description = "查询时间段内的计数值")
    public List<Map<String, Object>> countByTimeList(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                                     Long startTime, Long endTime, List<Map<String, Object>> timeList) {
        // Row count per pair inside each entity's ranges over all four tables; a null or empty
        // timeList returns an empty list.
        if (timeList == null || timeList.size() == 0) {
            return new ArrayList<>();
        }
        String customPropertyIdCondition = getConditionSqlByTimeList(entityIds, customPropertyIds, timeList);
        return aggCountByCondition(rs, startTime, endTime, customPropertyIdCondition);
    }


    @SDK.MethodService(description = "查询时间段内的去重计数值")
    public List<Map<String, Object>> discountByTimeList(RecordSet rs, List<String> entityIds,
                                                        List<String> customPropertyIds, Long startTime, Long endTime,
                                                        List<Map<String, Object>> timeList) {
        // Distinct-value count per pair inside each entity's ranges over all four tables.
        if (timeList == null || timeList.size() == 0) {
            return new ArrayList<>();
        }
        String customPropertyIdCondition = getConditionSqlByTimeList(entityIds, customPropertyIds, timeList);
        return aggDisCountByCondition(rs, startTime, endTime, customPropertyIdCondition);
    }

    @SDK.MethodService(description = "查询时间段内的方差值")
    public List<Map<String, Object>> varianceByTimeList(RecordSet rs, List<String> entityIds,
                                                        List<String> customPropertyIds, Long startTime, Long endTime,
                                                        List<Map<String, Object>> timeList) {
        // Variance restricted to each entity's ranges.
        return aggByTimeList(rs, "variance", entityIds, customPropertyIds, startTime, endTime, timeList);
    }

    @SDK.MethodService(description = "查询时间段内的标准差值")
    public List<Map<String, Object>> standardByTimeList(RecordSet rs, List<String> entityIds,
                                                        List<String> customPropertyIds, Long startTime, Long endTime,
                                                        List<Map<String, Object>> timeList) {
        // Standard deviation restricted to each entity's ranges.
        return aggByTimeList(rs, "stddev", entityIds, customPropertyIds, startTime, endTime, timeList);
    }

    @SDK.MethodService(description = "查询时间段内的状态聚合值")
    public List<Map<String, Object>> stateByTimeList(RecordSet rs, List<String> entityIds,
                                                     List<String> customPropertyIds,
                                                     Long startTime, Long endTime, List<Map<String, Object>> timeList) {

        // State segments inside each entity's ranges. For each entity, its pair equalities are
        // ORed and ANDed with its ORed ranges, and each entity becomes a separate UNION ALL
        // branch. startTime and endTime still bound the query and the last segment's duration.
        if (timeList == null || timeList.size() == 0) {
            return new ArrayList<>();
        }
        try {
            List<String> conditionList = new ArrayList<>();
            for (String entityId : entityIds) {
                List<Map<String, Object>>
                        timeByEntity =
                        timeList.stream().filter(bean -> entityId.equals(bean.get("entity_id")))
                                .collect(Collectors.toList());
                if (timeByEntity.size() == 0) {
                    continue;
                }

                List<String> conditionByEntityId = new ArrayList<>();
                for (String customPropertyId : customPropertyIds) {
                    String condition = String.format("custom_property_id='%s_%s'", entityId, customPropertyId);
                    conditionByEntityId.add(condition);
                }

                if (timeByEntity.size() > 0) {
                    List<String> timeConditionList = new ArrayList<>();
                    for (Map<String, Object> timeItem : timeByEntity) {
                        Long startTimeByCondition = (Long) timeItem.get("start_time");
                        Long endTimeByCondition = (Long) timeItem.get("end_time");
                        String timeConditionItem = String.format("(time >= %s and time < %s)", startTimeByCondition,
                                endTimeByCondition);
                        timeConditionList.add(timeConditionItem);
                    }
                    String timeCondition = String.join(" or ", timeConditionList);
                    String pidCondition = String.join(" or ", conditionByEntityId);
                    String conditionByEntity = String.format("((%s) and (%s))", pidCondition, timeCondition);
                    conditionList.add(conditionByEntity);
                }
            }
            return aggStateByCondition(rs, startTime, endTime, conditionList);
        } catch (Exception e) {
            logger.error("tdStore 查询stateByTimeList异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}",
                    rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }

    /**
     * Runs getAggregationSql with the time list on the numeric tables, adding the string and
     * boolean tables for first and last, and flattens the rows with time set to startTime. A
     * failure on any table logs and returns an empty list, dropping rows from the other tables.
     */
    private List<Map<String, Object>> aggByTimeList(RecordSet rs, String function, List<String> entityIds, List<String> customPropertyIds,
                                                    Long startTime, Long endTime, List<Map<String, Object>> timeList) {
        if (timeList == null || timeList.size() == 0) {
            return new ArrayList<>();
        }
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        if ("first".equals(function) || "last".equals(function)) {
            measurements.add("device_tag_value_string");
            measurements.add("device_tag_value_boolean");
        }
        for (String measurement : measurements) {
            String sql = getAggregationSql(dbName, "", measurement, function, "current_value",
                    entityIds, customPropertyIds, startTime, endTime, timeList);
            try {
                List<Map<String, Object>> groupResult = queryGroupBy(rs, sql);
                installAggregationResult(groupResult, result, startTime);
            } catch (Exception e) {
                logger.error("tdengine服务，查询{}的aggByTimeList异常, sql:{}, 实体id:{},属性id:{}, 开始时间:{}, 结束时间:{}, 前置的时间范围：{}", function, sql, entityIds, customPropertyIds, startTime, endTime, timeList);
                return new ArrayList<>();
            }
        }
        return result;
    }

    /**
     * Window aggregate per pair, partitioned by custom_property_id with an interval of that many
     * seconds. Each row's time is the first data time in its window rather than the window start.
     * Rows whose id has no underscore are skipped. Any exception, including one from an empty id
     * list, logs and returns an empty list.
     */
    private List<Map<String, Object>> aggregationByTime(RecordSet rs, String method, Integer interval, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        try {
            List<Map<String, Object>> result = new ArrayList<>();
            Set<String> measurements = new HashSet<>();
            measurements.add("device_tag_value_int");
            measurements.add("device_tag_value_double");
            StringBuilder sbPid = new StringBuilder();
            for (String entityId : entityIds) {
                for (String customPropertyId : customPropertyIds) {
                    sbPid.append("'").append(entityId).append("_").append(customPropertyId).append("',");
                }
            }
            sbPid.setLength(sbPid.length() - 1);
            for (String measurement : measurements) {
                String sql = String.format("select first(time) as time,%s(current_value) as `value`,first(custom_property_id) as custom_property_id from %s.%s \n" +
                                "where custom_property_id in(%s) and (qs='good' or qs='1') and time >= %s and time < %s partition by custom_property_id interval(%ss)",
                        method,
                        dbName,
                        measurement,
                        sbPid,
                        startTime,
                        endTime,
                        interval);
                List<Map<String, Object>> temps = (List<Map<String, Object>>) rs.call("query", sql);
                if (CollectionUtils.isEmpty(temps)) {
                    continue;
                }
                for (Map<String, Object> temp : temps) {
                    String tempStr = (String) temp.get("custom_property_id");
                    String[] parts = tempStr.split("_", 2);
                    if (parts.length != 2) {
                        continue;
                    }
                    String entityId = parts[0];
                    String customPropertyId = parts[1];
                    Object value = temp.get("value");
                    Object time = temp.get("time");
                    Map<String, Object> map = new HashMap<>();
                    map.put("time", time);
                    map.put("entity_id", entityId);
                    map.put("custom_property_id", customPropertyId);
                    map.put("value", value);
                    result.add(map);
                }
            }
            return result;
        } catch (Exception e) {
            logger.error("tdStore查询 id：:{}, 实体id:{},属性id:{}, 开始时间:{}, 结束时间:{}", rs.getIds(), entityIds, customPropertyIds, startTime, endTime);
            return new ArrayList<>();
        }
    }

    /**
     * Row counts per pair for one table, obtained through aggCountByCondition.
     */
    private List<Map<String, Object>> countByMeasurement(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime, String measurement) {
        StringBuilder sbPid = new StringBuilder();
        for (String entityId : entityIds) {
            for (String customPropertyId : customPropertyIds) {
                sbPid.append("'").append(entityId).append("_").append(customPropertyId).append("',");
            }
        }
        sbPid.setLength(sbPid.length() - 1);
        String customPropertyIdCondition = String.format("custom_property_id in (%s)", sbPid);
        return aggCountByCondition(rs, startTime, endTime, customPropertyIdCondition, measurement);
    }

    private List<Map<String, Object>> aggCountByCondition(RecordSet rs, Long startTime, Long endTime, String customPropertyIdCondition) {
        return aggCountByCondition(rs, startTime, endTime, customPropertyIdCondition, null);
    }

    /**
     * Counts good-quality rows per custom_property_id in each chosen table, where a blank
     * measurement means all four. A pair present in two tables yields two entries. Ids are split
     * at the first underscore, so e1_p_1 gives e1 and p_1; an id without an underscore makes
     * parts[1] throw.
     */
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
            String sql = String.format("select custom_property_id,count(time) as procount from %s.%s where %s " +
                            "and (qs='good' or qs='1') and time >= %s and time < %s group by custom_property_id",
                    dbName, measurementItem, customPropertyIdCondition, startTime, endTime);
            List<Map<String, Object>> temps = (List<Map<String, Object>>) rs.call("query", sql);
            if (CollectionUtils.isEmpty(temps)) {
                continue;
            }
            for (Map<String, Object> temp : temps) {
                String tempStr = (String) temp.get("custom_property_id");
                String[] parts = tempStr.split("_", 2);
                String entityId = parts[0];
                String customPropertyId = parts[1];
                Object procount = temp.get("procount");
                Map<String, Object> map = new HashMap<>();
                map.put("entity_id", entityId);
                map.put("custom_property_id", customPropertyId);
                map.put("value", procount);
                map.put("time", startTime);
                result.add(map);
            }
        }
        return result;
    }

    /**
     * Applies distinct to value and id in an inner query, then counts per id; rows from every
     * table are appended to one list.
     */
    private List<Map<String, Object>> aggDisCountByCondition(RecordSet rs, Long startTime, Long endTime, String customPropertyIdCondition) {
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_string");
        measurements.add("device_tag_value_boolean");
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        for (String measurement : measurements) {
            String sql = String.format("select custom_property_id,count(current_value) as procount from " +
                            "(select distinct current_value,custom_property_id  from %s.%s where %s and " +
                            "(qs='good' or qs='1') and time >= %s and time < %s) group by " +
                            "custom_property_id",
                    dbName, measurement, customPropertyIdCondition, startTime, endTime);
            List<Map<String, Object>> temps = (List<Map<String, Object>>) rs.call("query", sql);
            if (CollectionUtils.isEmpty(temps)) {
                continue;
            }
            for (Map<String, Object> temp : temps) {
                String tempStr = (String) temp.get("custom_property_id");
                String[] parts = tempStr.split("_", 2);
                String entityId = parts[0];
                String customPropertyId = parts[1];
                Object procount = temp.get("procount");
                Map<String, Object> map = new HashMap<>();
                map.put("entity_id", entityId);
                map.put("custom_property_id", customPropertyId);
                map.put("value", procount);
                map.put("time", startTime);
                result.add(map);
            }
        }
        return result;
    }

    /**
     * For each table, runs one STATE_WINDOW query per condition, joined by UNION ALL. Casting
     * current_value to binary(1024) gives all four value types a text key to window on, and each
     * segment keeps its first time, value and id. Segments are grouped by id and sorted by time;
     * each duration runs to the next segment's start, or to endTime for the last one. Example:
     * segments at 0 and 600 with endTime 1000 give durations 600 and 400.
     */
    public List<Map<String, Object>> aggStateByCondition(RecordSet rs, Long startTime, Long endTime, List<String> customerPropertyIdConditions) {
        List<Map<String, Object>> result = new ArrayList<>();
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_string");
        measurements.add("device_tag_value_boolean");
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        for (String measurement : measurements) {
            List<String> sqls = new ArrayList<>();
            for (String customerPropertyIdCondition : customerPropertyIdConditions) {
                String sql = String.format("select first(time) time,first(current_value) current_value,first(custom_property_id) custom_property_id, concat_value from (\n" +
                        "\tselect *,cast(current_value as binary(1024)) as concat_value \n" +
                        "\tfrom %s.%s where %s and " +
                        " time>=%s and time<%s\n" +
                        ") STATE_WINDOW (concat_value)", dbName, measurement, customerPropertyIdCondition, startTime, endTime);
                sqls.add(sql);
            }
            String sql = String.join(" union all ", sqls);
            List<Map<String, Object>> temps = (List<Map<String, Object>>) rs.call("query", sql);
            if (CollectionUtils.isEmpty(temps)) {
                continue;
            }
            Map<String, List<Map<String, Object>>> groupedTemps =
                    temps.stream().collect(Collectors.groupingBy(map -> (String) map.get("custom_property_id")));

            for (Map.Entry<String, List<Map<String, Object>>> entry : groupedTemps.entrySet()) {
                String key = entry.getKey();
                List<Map<String, Object>> mapList = entry.getValue();
                // Both times must be Timestamp; anything else throws IllegalArgumentException,
                // which nothing here catches.
                Comparator<Map<String, Object>> timestampComparator = (m1, m2) -> {
                    Object time1 = m1.get("time");
                    Object time2 = m2.get("time");

                    if (time1 instanceof Timestamp && time2 instanceof Timestamp) {
                        return ((Timestamp) time1).compareTo((Timestamp) time2);
                    } else {
                        throw new IllegalArgumentException("数据类型异常");
                    }
                };
                Collections.sort(mapList, timestampComparator); // 使用自定义的比较器进行排序

                for (int i = 0; i < mapList.size(); i++) {
                    Map<String, Object> currentMap = mapList.get(i);

                    long duration = 0;
                    Timestamp currentTime = (Timestamp) currentMap.get("time");
                    if (i < mapList.size() - 1) {
                        Map<String, Object> nextMap = mapList.get(i + 1);
                        Timestamp nextTime = (Timestamp) nextMap.get("time");

                        // 计算当前时间戳和下一个时间戳之间的时间间隔
                        duration = nextTime.getTime() - currentTime.getTime();

                    } else {
                        // 如果是最后一个map，时间间隔为end_time与当前时间戳之间的间隔
                        duration = endTime - currentTime.getTime();
                    }
                    // Ids without an underscore are skipped after their duration has been
                    // computed.
                    String tempStr = (String) currentMap.get("custom_property_id");
                    String[] parts = tempStr.split("_", 2);
                    if (parts.length != 2) {
                        continue;
                    }
                    String entityId = parts[0];
                    String customPropertyId = parts[1];
                    Object value = currentMap.get("current_value");
                    Object time = currentMap.get("time");
                    Map<String, Object> map = new HashMap<>();
                    map.put("entity_id", entityId);
                    map.put("custom_property_id", customPropertyId);
                    map.put("value", value);
                    map.put("time", time);
                    map.put("duration", duration);
                    result.add(map);
                }
            }
        }
        return result;
    }

    /**
     * Earliest timestamp across the four value tables, cached in dbFirstTime after the first
     * non-zero result. Each table returns one row from select time ... limit 1 with no ORDER BY,
     * so the server decides which row comes back. Returns 0 when no table has rows.
     */
    public Long getFirstTime(RecordSet rs) {
        if (dbFirstTime != 0) {
            return dbFirstTime;
        }
        Set<String> measurements = new HashSet<>();
        measurements.add("device_tag_value_string");
        measurements.add("device_tag_value_boolean");
        measurements.add("device_tag_value_int");
        measurements.add("device_tag_value_double");
        Long firstTime = 0L;
        for (String measurement : measurements) {
            String sql = String.format("select time from %s.%s limit 1", dbName, measurement);
            List<Map<String, Object>> temps = (List<Map<String, Object>>) rs.call("query", sql);
            if (CollectionUtils.isEmpty(temps)) {
                continue;
            }
            for (Map<String, Object> temp : temps) {
                Object timeObj = temp.get("time");
                Long time = null;
                if (timeObj instanceof Timestamp) {
                    time = ((Timestamp) timeObj).getTime();
                } else if (timeObj instanceof Date) {
                    time = ((Date) timeObj).getTime();
                } else if (timeObj instanceof Long) {
                    time = (Long) timeObj;
                } else {
                    continue;
                }
                // Keeps the smallest time, with 0 meaning "none yet".
                if (firstTime == 0 || firstTime > time) {
                    firstTime = time;
                }
            }
        }
        dbFirstTime = firstTime;
        return firstTime;
    }

    private List<Map<String, Object>> adjacentData(RecordSet rs, AdjacentType adjacentType, List<String> entityIds,
                                                   List<String> customPropertyIds, Long startTime, Long endTime) {
        // Pairs each raw row of the int and double tables, oldest first, with the previous value
        // of its pair and passes both to AdjacentUtils. The previous value starts as the pair's
        // last value in the 30 days before startTime, or null when there is none, and then follows
        // each row. Rows are read 5000 at a time until a short page arrives, and the
        // previous-value map is shared by both tables. Any exception logs and returns an empty
        // list.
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
            Map<String, Double> preCustomPropertyIdValue = new HashMap<>();
            // 30 × 24 × 60 × 60 × 1000 = 2592000000 ms; the 1000L makes the product a long, so it
            // does not overflow int.
            Long beforeOneMonth = startTime - 30 * 24 * 60 * 60 * 1000L;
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
            List<Map<String, Object>> result = new ArrayList<>();
            for (String measurement : measurements) {
                // Paging example: 12000 rows are read as 5000, 5000 and 2000, while exactly 10000
                // rows need a third, empty page to stop.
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
                        resultItem.put("value", AdjacentUtils.getAdjacent(adjacentType,
                                preCustomPropertyIdValue.get(customPropertyId),
                                currentValue));
                        String[] customPropertyIdPart = customPropertyId.split("_", 2);
                        resultItem.put("entity_id", customPropertyIdPart[0]);
                        resultItem.put("custom_property_id", customPropertyIdPart[1]);
                        resultItem.put("time", DateUtil.objToTimeMillis(item.get("time")));
                        result.add(resultItem);
                        // The raw current value, not the combined result, becomes the next
                        // previous value.
                        preCustomPropertyIdValue.put(customPropertyId, currentValue);
                    }
                    offset += limit;
                }
            }
            return result;
        } catch (Exception e) {
            logger.error("TDStore 查询{}异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}",
                    adjacentType.getFunctionName(), rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }

    private String getQuerySql(String measurement, List<String> finalCustomPropertyIds,
                               Long startTime, Long endTime, Integer limit, Integer offset) {
        // Raw rows of one table for the listed pairs in [startTime, endTime), oldest first, with
        // no quality filter. Example: ids e1_p1 and e1_p2 give SELECT
        // time,custom_property_id,current_value FROM iiot.m where custom_property_id in
        // ('e1_p1','e1_p2') and time >= 0 and time < 10 order by time LIMIT 5000 OFFSET 0.
        String finalMeasurement = String.format("%s.%s", dbName, measurement);
        String customPropertyIdsCondition = finalCustomPropertyIds.stream().map(p -> String.format("'%s'", p)).collect(Collectors.joining(","));
        String whereSql = String.format("where custom_property_id in (%s) and time >= %s and time < %s", customPropertyIdsCondition, startTime, endTime);
        String limitStr = String.format(" LIMIT %s OFFSET %s", limit, offset);
        String orderBy = "order by time  ";
        return String.format("SELECT time,custom_property_id,current_value FROM %s %s %s %s", finalMeasurement, whereSql, orderBy, limitStr);
    }


    private List<Map<String, Object>> aggAdjacentByTimeList(RecordSet rs, AdjacentType adjacentType, List<String> entityIds, List<String> customPropertyIds,
                                                            Long startTime, Long endTime, List<Map<String, Object>> entityIdTimeList) {
        // Works like adjacentData but limited to each entity's ranges. Pairs are built only for
        // entities that have ranges, the SQL still covers [startTime, endTime), and
        // DateUtil.checkTimeValid drops rows outside the entity's ranges in Java. A null or empty
        // list, or no matching entity, returns an empty list.
        if (entityIdTimeList == null || entityIdTimeList.size() == 0) {
            return new ArrayList<>();
        }
        try {
            Map<String, List<Tuple<Long, Long>>> entityIdTimeMap = new HashMap<>();
            for (Map<String, Object> entityIdTime : entityIdTimeList) {
                // Groups ranges by entity; for example, two maps for e1 give e1 → [(0,10),
                // (20,30)].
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

            Map<String, Double> preCustomPropertyIdValue = new HashMap<>();
            Long beforeOneMonth = startTime - 30 * 24 * 60 * 60 * 1000L;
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

            List<Map<String, Object>> result = new ArrayList<>();
            Set<String> measurements = new HashSet<>();
            measurements.add("device_tag_value_int");
            measurements.add("device_tag_value_double");
            List<String> finalCustomPropertyIds = new ArrayList<>();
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
                        String entityIdCustomPropertyId = (String) item.get("custom_property_id");
                        String[] entityIdCustomPropertyIdPart = entityIdCustomPropertyId.split("_", 2);
                        String entityId = entityIdCustomPropertyIdPart[0];
                        String customPropertyId = entityIdCustomPropertyIdPart[1];
                        List<Tuple<Long, Long>> entityTimeList = entityIdTimeMap.get(entityId);
                        // The time value is converted through its string form.
                        Long timeByItem = DateUtil.objToTimeMillis(item.get("time").toString());
                        // Rows outside the ranges do not update the previous value, so the first
                        // row after a gap pairs with the last in-range row before it.
                        if (!DateUtil.checkTimeValid(timeByItem, entityTimeList)) {
                            continue;
                        }
                        Double currentValue = Double.parseDouble(item.get("current_value").toString());
                        Map<String, Object> resultItem = new HashMap<>();
                        resultItem.put("value", AdjacentUtils.getAdjacent(adjacentType,
                                preCustomPropertyIdValue.get(entityIdCustomPropertyId),
                                currentValue));
                        resultItem.put("entity_id", entityId);
                        resultItem.put("custom_property_id", customPropertyId);
                        resultItem.put("time", timeByItem);
                        result.add(resultItem);
                        preCustomPropertyIdValue.put(entityIdCustomPropertyId, currentValue);
                    }
                    offset += limit;
                }
            }
            return result;
        } catch (Exception e) {
            logger.error("influxdbStore 查询aggAdjacentByTimeList异常,聚合函数:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}",
                    adjacentType, entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }
}
