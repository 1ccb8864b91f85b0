/*
 * Stores device readings in one GaussDB table described by a saved store record, and browses
 * configured databases for display. Data and aggregate methods take a single-record RecordSet
 * whose url, credentials, schema_name, table_name and agg_mode drive each statement, and each call
 * opens its own JDBC connection through getConnection and closes it. agg_mode picks the layout:
 * "sequence" keeps one value per entity, property and time, while "struct" keeps one column per
 * property. Each aggregate therefore builds two SQL shapes and flattens struct rows back to
 * per-property rows. init saves the record and prepares the schema and table before data calls.
 * The catalog methods instead read an iiot_db_config record and connect through
 * createTempConnection.
 */
package com.lanrilor.iiot.apps.gaussdbstore.model;

import com.lanrilor.iiot.apps.gaussdbstore.common.AdjacentType;
import com.lanrilor.iiot.apps.gaussdbstore.common.AdjacentUtils;
import com.lanrilor.iiot.apps.gaussdbstore.common.DateUtil;
import com.lanrilor.iiot.apps.gaussdbstore.common.GaussdbStoreConstant;
import com.lanrilor.iiot.apps.gaussdbstore.common.KeyLogUtils;
import com.lanrilor.iiot.apps.gaussdbstore.utils.DbUtils;
import com.lanrilor.iiot.apps.tdstore.common.TDStoreConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.orm.Option;
import com.lanrilor.snest.sdk.annotation.orm.Selection;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_gaussdb_store", type = Model.ModelType.Data, displayName = "gaussdb存储操作模型")
public class GaussdbStore extends BaseModel<GaussdbStore> {

    /**
     * JDBC URL that getConnection and checkSchema hand to the driver unchanged; init and
     * testConnection also parse it through DbUtils to derive the database and schema names when
     * those are blank.
     */
    @Property(displayName = "url地址")
    private String url;

    @Property(displayName = "ip:端口")
    private String ip_port;

    @Property(displayName = "用户名")
    private String username;

    @Property(displayName = "密码")
    private String password;

    /**
     * Catalog name used as the first argument of the metadata lookups in existsTable and
     * updateTable; init fills it from the URL when the caller leaves it blank.
     */
    @Property(displayName = "数据库schema名称")
    private String database;

    /**
     * Schema written unquoted before the backtick-quoted table in every generated data statement;
     * init derives it from the URL when blank, and checkSchema creates it when a record is first
     * saved.
     */
    @Property(displayName = "数据库schema名称")
    private String schema_name;

    /**
     * Table holding this store's rows; the data and aggregate builders wrap it in backticks, so
     * its case is kept as given.
     */
    @Property(displayName = "表名")
    private String table_name;

    /**
     * Layout selector compared by exact string equality: "sequence" means one row per entity_id,
     * custom_property_id and time with the reading in a value column, "struct" means one row per
     * entity_id and time with each property in its own column.
     */
    @Property(displayName = "聚合模式")
    @Selection(values = {@Option(label = "sequence", value = "时序存储"), @Option(label = "struct", value = "结构化存储")},multiple = true)
    private String agg_mode;

    /**
     * Property name to type name, merged from the tags and fields passed to init;
     * getAggResultByPartition reads it to turn struct first/last values, which arrive as text,
     * back into typed values.
     */
    @Property(displayName = "字段类型映射")
    private Map<String,Object> columnsTypeMap;

    private static final Logger logger = LoggerFactory.getLogger(GaussdbStore.class);

    /**
     * Saves or updates the store record from connectMap, then makes the physical schema and table
     * match it. A new record triggers checkSchema; a non-empty table_fields map then either
     * creates the table, with the tags as a unique index, or adds missing field columns to an
     * existing one. Any exception is logged and swallowed, so callers get no failure signal.
     */
    @MethodService(description = "init")
    public void init(RecordSet rs, Map<String, Object> connectMap) {
        String username = (String) connectMap.get("username");
        String password = (String) connectMap.get("password");
        try {
            String url = (String) connectMap.get("url");
            // A blank database or schema falls back to the name parsed from the URL and is written
            // into connectMap itself, so both the saved record and the table checks below see it.
            if (connectMap.get("database") == null || StringUtils.isBlank(connectMap.get("database").toString())){
                String dbname = DbUtils.getDbNameFromJDBCUrl(url);
                connectMap.put("database",dbname);
            }
            if (connectMap.get("schema_name") == null || StringUtils.isBlank(connectMap.get("schema_name").toString())){
                String schema_name = DbUtils.getSchemaNameFromJDBCUrl(url);
                connectMap.put("schema_name",schema_name);
            }
            // Looks the record up by id, fetching one row with only the id column, just to choose
            // between create and update.
            List<Map<String, Object>> storeMapList = rs.search(Filter.equal("id", connectMap.get("id")),
                    Collections.singletonList("id"), 1, 0, "");
            boolean exist = !Objects.isNull(storeMapList) && !storeMapList.isEmpty();
            // Works on a copy so that table_fields and table_tags, which are not stored
            // properties, are dropped from what is saved while the original map still supplies
            // them for the table step below.
            Map<String, Object> connectMapNew = new HashMap<>(connectMap);
            connectMapNew.remove("table_fields");
            connectMapNew.remove("table_tags");
            Map<String, Object> tableTags = (Map<String, Object>) connectMap.get("table_tags");
            Map<String, Object> tableFields = (Map<String, Object>) connectMap.get("table_fields");
            // Tags are put first and fields second, so a name present in both keeps the field's
            // type.
            Map<String, Object> columnsFieldTypes = getFieldTypeMap(tableTags,tableFields);
            connectMapNew.put("columnsTypeMap",columnsFieldTypes);
            // Schema creation is attempted only when the record is new; updates proceed on the
            // assumption that the schema already exists.
            if (!exist) {
                rs = rs.create(Collections.singletonList(connectMapNew));
                checkSchema(rs);
            } else {
                // Rebinds rs to the single stored record so rs.size() is 1 for the existsTable,
                // createTable and updateTable checks that follow.
                rs = rs.browse(new String[]{MapUtils.getString(storeMapList.get(0), "id")});
                rs.update(connectMapNew);
            }
            // Table DDL runs only when fields are supplied; tags alone never create a table.
            if (!Objects.isNull(tableFields) && !tableFields.isEmpty()) {
                String tableName = (String) connectMap.get("table_name");
                String dbName = (String) connectMap.get("database");
                String schemaName = (String) connectMap.get("schema_name");
                // Existence is checked with the database and schema from connectMap, which the
                // fallbacks above have already filled.
                boolean existsTable = this.existsTable(rs, dbName, schemaName, tableName);
                if (!existsTable) {
                    this.createTable(rs, tableName, tableFields, tableTags);
                } else {
                    // Only field columns are passed here, so tags that appear later never become
                    // columns of an existing table.
                    this.updateTable(rs, tableName, tableFields);
                }
            }
        } catch (Exception ex) {
            logger.error("init Gaussdb_store失败：" + ex.getMessage());
        }
    }

    /**
     * Opens a throwaway connection to the server part of the URL and runs SELECT 1. Returns (true,
     * "") when a row comes back, (false, message) when none does, and (false, exception text) for
     * any failure, including driver loading or rejected credentials.
     */
    public Tuple<Boolean, String> testConnection(RecordSet rs, Map<String, Object> connectMap) throws SQLException {
        String username = (String) connectMap.get("username");
        String password = (String) connectMap.get("password");
        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;
        try {
            String connectUrl = null;
            String url = (String) connectMap.get("url");
            String dbname = DbUtils.getDbNameFromJDBCUrl(url);
            // Cuts the URL at the first occurrence of the parsed database name, so a URL ending in
            // /plantdb?x=1 with database plantdb connects with everything before plantdb; without
            // a parsed name the URL is used whole.
            if (StringUtils.isNotBlank(dbname)){
                connectUrl = url.split(dbname)[0];
            }else {
                connectUrl = url;
            }
            // 加载Gauss驱动
            Class.forName("com.huawei.gaussdb.jdbc.Driver");
            // 创建 Properties 对象并设置用户名、密码和连接超时
            Properties properties = new Properties();
            properties.setProperty("user", username);
            properties.setProperty("password", password);
            // The timeout is set as a driver property so an unreachable host ends the test rather
            // than blocking it; Properties takes string values, hence String.valueOf.
            properties.setProperty("connectTimeout", String.valueOf(5000));

            // 建立连接
            connection = DriverManager.getConnection(connectUrl, properties);

            // 检查连接是否成功
            statement = connection.createStatement();
            // A row from SELECT 1 is the success signal; the query touches no user table, so it
            // works on an empty database.
            resultSet = statement.executeQuery("SELECT 1");
            boolean isConnected = resultSet.next();
            if (!isConnected) {
                return new Tuple<>(false, "连接失败");
            }
            return new Tuple<>(true,"");
        } catch (Exception e) {
            logger.error("Gauss 连通性测试失败", e);
            return new Tuple<>(false, e.toString());
        } finally {
            // Closes result set, statement and connection in reverse order of opening; a failing
            // close propagates as SQLException, which is why the method declares it.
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
     * Finds stored rows matching any of the given records on the given columns. Each record that
     * has every column becomes a parenthesised AND group and the groups are joined with OR;
     * numbers and booleans are inlined, everything else is bound as a string. Returns null for a
     * null or empty list, null columns or any exception, and an empty list when no record carries
     * all columns.
     */
    public List<Map<String, Object>> checkExistsData(RecordSet rs, List<Map<String, Object>> dataList, List<String> columns) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("checkExistsData参数rs异常，期望单一记录");
        }

        if (Objects.isNull(dataList) || dataList.isEmpty()) {
            return null;
        }

        if (Objects.isNull(columns)) {
            return null;
        }

        try {
            String tableName = rs.getStr("table_name");
            String aggMode = rs.getStr("agg_mode");
            String schema_name = rs.getStr("schema_name");

            // The schema is written bare and the table inside backticks; the WHERE conditions are
            // appended once the groups are known.
            String sql = String.format("SELECT * FROM %s.`%s` WHERE ", schema_name , tableName);

            List<String> whereList = new ArrayList<>();
            List<Object> params = new ArrayList<>();
            List<String> finalColumns = new ArrayList<>(columns);

            // 从 columns 中移除 custom_property_id
            if (!"sequence".equals(aggMode)) {
                // Outside sequence mode custom_property_id is not a column, so it is removed from
                // the match keys; the caller's list is untouched because finalColumns is a copy.
                finalColumns.remove("custom_property_id");
            }

            for (Map<String, Object> data : dataList) {
                // A record missing any match key is skipped entirely rather than matched on a
                // subset of columns.
                if (!data.keySet().containsAll(finalColumns)) {
                    continue;
                }
                StringBuilder whereBuilder = new StringBuilder();
                whereBuilder.append("(");

                List<String> andWheres = new ArrayList<>();

                for (String column : finalColumns) {
                    Object value = data.get(column);
                    String valueStr;
                    // Worked example: columns entity_id and value with record {entity_id: "e1",
                    // value: 3} produce (entity_id=? AND value=3) and add "e1" to params. A null
                    // value is not a Number, so String.valueOf binds the text null.
                    if (value instanceof Number || value instanceof Boolean) {
                        valueStr = String.valueOf(value);
                    } else {
                        valueStr = "?";
                        params.add(String.valueOf(value));
                    }
                    andWheres.add(String.format("%s=%s", column, valueStr));
                }

                whereBuilder.append(String.join(" AND ", andWheres));
                whereBuilder.append(")");
                whereList.add(whereBuilder.toString());
            }

            if (whereList.isEmpty()) {
                return new ArrayList<>();
            }
            // Params were collected in the same order the ? marks were written, so positional
            // binding in query lines up.
            sql += String.join(" or ", whereList);
            return query(rs, sql, params);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Scans the catalogs listed by JDBC metadata and compares names case-insensitively; an
     * SQLException is printed and reported as false.
     */
    public boolean existsDB(Connection conn, String dbname) {
        try {
            DatabaseMetaData metaData = conn.getMetaData();
            java.sql.ResultSet resultSet = metaData.getCatalogs();
            while (resultSet.next()) {
                String existingDB = resultSet.getString("TABLE_CAT");
                if (dbname.equalsIgnoreCase(existingDB)) {
                    return true;
                }
            }
            resultSet.close();
            return false;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    // 判断schema是否存在
    public boolean existsSchema(Connection conn, String schemaName) {
        // Looks the schema up in information_schema.schemata with the name lowercased, so a name
        // given in mixed case matches its lowercase stored form; any SQLException counts as not
        // existing.
        try {
            // 创建查询 schema 的 SQL 语句
            PreparedStatement stmt = conn.prepareStatement("SELECT schema_name FROM information_schema.schemata WHERE schema_name = ?");
            try {
                stmt.setString(1, schemaName.toLowerCase());
                ResultSet resultSet = stmt.executeQuery();
                try {
                    return resultSet.next();
                } finally {
                    if (resultSet != null)
                        resultSet.close();
                }
            } finally {
                if (stmt != null)
                    stmt.close();
            }
        }
        catch (SQLException throwables) {
            throwables.printStackTrace();
            return false;
        }
    }

    // 创建数据库
    public void createDB(Connection conn, String dbname) throws SQLException {
        // Issues CREATE DATABASE with the name appended as is; an SQLException from the statement
        // is printed and swallowed, so the declared SQLException can only come from closing it.
        Statement statement = null;
        try {
            statement = conn.createStatement();
            String sql = "CREATE DATABASE " + dbname;
            statement.executeUpdate(sql);
            logger.info("成功创建Gaussdb数据库 " + dbname);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    // 创建schema
    public void createSchema(Connection conn, String schemaName) throws SQLException {
        // Same pattern as createDB for CREATE SCHEMA; checkSchema calls it only after existsSchema
        // returned false.
        Statement statement = null;
        try {
            statement = conn.createStatement();
            String sql = "CREATE SCHEMA " + schemaName;
            statement.executeUpdate(sql);
            logger.info("成功创建Gaussdb数据库的schema " + schemaName);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    /**
     * Opens its own connection, asks metadata for tables matching catalog, schema and name, and
     * reports whether any row came back. An SQLException is logged and yields false; the
     * connection is closed either way, and a bad rs throws AppException before connecting.
     */
    public boolean existsTable(RecordSet rs, String dbName, String schemaName, String tableName) throws SQLException {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("existsTable参数rs异常，期望单一记录");
        }
        Connection conn = null;
        try {
            conn = this.getConnection(rs);
            // 获取数据库元数据
            DatabaseMetaData metaData = conn.getMetaData();

            // 检查表是否存在
            ResultSet resultSet = metaData.getTables(dbName, schemaName, tableName, null);
            boolean tableExists = resultSet.next();
            resultSet.close();

            return tableExists;
        } catch (SQLException e) {
            logger.error("gaussdb existsTable发生异常：", e);
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
        return false;
    }

    /**
     * Builds and runs CREATE TABLE schema.`table` with an id VARCHAR(255) primary key, one column
     * per field and per tag, and, when tags exist, a unique index over all tag columns. Returns
     * true on success and false when rs is not a single record or the statement fails, logging the
     * SQL in that case.
     */
    public boolean createTable(RecordSet rs, String tableName, Map<String, Object> tableFields, Map<String, Object> tableTags) throws SQLException {
        if (!Objects.isNull(rs) && rs.size() == 1) {
            List<Map<String, Object>> mapList = rs.read(Collections.singletonList("schema_name"));
            // A missing record is only logged; the build continues with whatever schema_name the
            // record set returns.
            if (Objects.isNull(mapList) || mapList.isEmpty()) {
                logger.error("gaussdb创建表失败，找不到ID为{}的数据", rs.getId());
            }
            String dbName = rs.getStr("schema_name");
            // The connection is opened before the try, so a connection failure escapes as
            // AppException instead of returning false.
            Connection conn = this.getConnection(rs);
            Statement statement = null;

            // 创建表
            StringBuilder sql = new StringBuilder();
            sql.append("CREATE TABLE ");
            sql.append(dbName).append(".").append("`" + tableName + "`");
            sql.append(" (");
            sql.append("id VARCHAR(255) PRIMARY KEY,");

            try {
                statement = conn.createStatement();

                for (Map.Entry<String, Object> entry : tableFields.entrySet()) {
                    String columnName = entry.getKey();
                    // Values must be type names held as strings; getColumnType maps them, and an
                    // unsupported name yields null, which StringBuilder writes as the text null.
                    String dataType = (String) entry.getValue();
                    String dbType = getColumnType(dataType);
                    sql.append("`").append(columnName).append("` ").append(dbType).append(",");
                }

                // Every column clause ends with a comma: with tags that comma is kept because the
                // UNIQUE clause follows, without tags the else branch trims it.
                if (!Objects.isNull(tableTags) && !tableTags.isEmpty()) {
                    for (Map.Entry<String, Object> entry : tableTags.entrySet()) {
                        String columnName = entry.getKey();
                        String dataType = (String) entry.getValue();
                        String dbType = getColumnType(dataType);
                        sql.append("`").append(columnName).append("` ").append(dbType).append(",");
                    }
                    String indexSql = "UNIQUE `index%s` (%s) /*using BTREE*/";
                    StringBuilder indexNameBuilder = new StringBuilder();
                    List<String> indexInfos = new ArrayList<>();
                    // The index name is the table name followed by _tag for each tag in the map's
                    // iteration order, which is also the column order of the index.
                    indexNameBuilder.append(tableName);
                    for (Map.Entry<String, Object> entry : tableTags.entrySet()) {
                        String columnName = entry.getKey();
                        indexNameBuilder.append("_").append(columnName);
                        indexInfos.add(String.format("`%s` ASC", columnName));
                    }
                    indexSql = String.format(indexSql, indexNameBuilder, String.join(",", indexInfos));
                    sql.append(indexSql);
                } else {
                    sql.setLength(sql.length() - 1);
                }

                sql.append(")");
                statement.executeUpdate(sql.toString());

                logger.info("gaussdb_store成功创建表 " + tableName);
                return true;
            } catch (SQLException e) {
                logger.error("gaussdb createTable失败：sql:" + sql);
                e.printStackTrace();
            } finally {
                if (statement != null) {
                    statement.close();
                }
                if (conn != null) {
                    conn.close();
                }
            }
        } else {
            logger.warn("gaussdb创建表失败，参数rs期望单一记录");
        }
        return false;
    }

    /**
     * Drops the record's table with IF EXISTS, so a missing table is not an error. A connection
     * failure is logged as an error and returns; a failed drop is logged at debug and swallowed,
     * and close failures are ignored, so callers see no exception from these steps.
     */
    public void dropTable(RecordSet rs) {
        if (!Objects.isNull(rs) && rs.size() == 1) {
            Connection conn = null;
            PreparedStatement statement = null;
            try {
                conn = this.getConnection(rs);
            } catch (Exception e) {
                logger.error("gaussdb dropTable失败", e);
                return;
            }
            try {
                String dbName = rs.getStr("schema_name");
                String tableName = rs.getStr("table_name");
                String sql = String.format("drop table if exists %s.`%s`", dbName, tableName);
                statement = conn.prepareStatement(sql);
                statement.executeUpdate();
                logger.debug("GaussStore, {}数据库的表{}被删除", dbName, tableName);
            } catch (Exception e) {
                logger.debug("GaussStore, dropTable失败， id:{}", rs.getIds(), e);
            } finally {
                try {
                    if (statement != null) {
                        statement.close();
                    }
                } catch (SQLException e) {
                }
                try {
                    if (conn != null) {
                        conn.close();
                    }
                } catch (SQLException e) {
                }
            }
        } else {
            logger.error("msqyStore, max参数rs异常，期望单一记录");
        }
    }

    /**
     * Adds every entry of columns that the table lacks, in one ALTER TABLE with comma-separated
     * ADD COLUMN clauses. Existing names come from JDBC metadata and are compared
     * case-sensitively. Returns true after altering and false for an empty map, when nothing is
     * missing or on SQLException; a bad rs throws AppException.
     */
    public boolean updateTable(RecordSet rs, String tableName, Map<String, Object> columns) throws SQLException {
        if (!Objects.isNull(rs) && rs.size() == 1) {
            if (Objects.isNull(columns) || columns.isEmpty()) {
                return false;
            }

            Connection conn = this.getConnection(rs);
            Statement statement = null;
            // The metadata catalog comes from the database property while the ALTER statement uses
            // schema_name, matching how init filled both.
            String dbName = rs.getStr("database");
            String schemaName = rs.getStr("schema_name");

            try {
                statement = conn.createStatement();

                // 获取元数据, 判断表和字段是否存在
                DatabaseMetaData metaData = conn.getMetaData();
                ResultSet resultSet = metaData.getColumns(dbName, schemaName, tableName, null);

                Set<String> existingColumns = new HashSet<>();
                while (resultSet.next()) {
                    String columnName = resultSet.getString("COLUMN_NAME");
                    existingColumns.add(columnName);
                }

                // 更新表结构
                StringBuilder sql = new StringBuilder();
                sql.append("ALTER TABLE ");
                sql.append(schemaName).append(".").append("`" + tableName + "`");

                boolean needUpdata = false;
                // 添加新字段
                for (Map.Entry<String, Object> entry : columns.entrySet()) {
                    String columnName = entry.getKey();
                    String dataType = (String) entry.getValue();
                    String dbType = getColumnType(dataType);
                    // 判断字段是否已存在
                    if (!existingColumns.contains(columnName)) {
                        sql.append(" ADD COLUMN ");
                        // Worked example: existing columns id and v with columns {v: Double, w:
                        // Long} append only ADD COLUMN `w` double precision, so after the comma is
                        // trimmed the statement is ALTER TABLE s.`t` ADD COLUMN `w` double
                        // precision.
                        sql.append("`").append(columnName).append("` ").append(dbType).append(",");
                        needUpdata = true;
                    }
                }

                // False here means no change was needed, the same value a failure returns.
                if (!needUpdata) {
                    logger.info("gaussdb表结果未变更，update表结构结束");
                    return false;
                }

                // 执行更新操作
                sql.setLength(sql.length() - 1);  // 去除末尾的逗号
                statement.executeUpdate(sql.toString());
                logger.info("gaussdb成功修改表 " + tableName);
                return true;
            } catch (SQLException e) {
                e.printStackTrace();
                return false;
            } finally {
                if (statement != null) {
                    statement.close();
                }
                if (conn != null) {
                    conn.close();
                }
            }
        } else {
            throw new AppException("updateTable参数rs异常，期望单一记录");
        }
    }

    /**
     * Inserts all records in one JDBC batch through a single prepared INSERT. The column list is
     * the union of keys across records in first-seen order, and each record is bound in that
     * order, so a record lacking a key passes null for that column. Returns true after the batch,
     * false on SQLException; a bad rs throws AppException.
     */
    public boolean createData(RecordSet rs, List<Map<String, Object>> fields) throws SQLException {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("createData参数rs异常，期望单一记录");
        }
        String tableName = rs.getStr("table_name");
        String schema_name = rs.getStr("schema_name");
        Connection conn = this.getConnection(rs);
        PreparedStatement statement = null;

        try {
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO ");
            sql.append(schema_name+".`"+tableName+"`");
            sql.append(" (");

            List<String> columnList = new ArrayList<>();
            // Worked example: records {id, v} and {id, w} give columns id, v, w and INSERT INTO
            // s.`t` (`id`,`v`,`w`) VALUES (?,?,?); the first record binds null for w, the second
            // null for v.
            for (Map<String, Object> fieldItem : fields) {
                for (String columnName : fieldItem.keySet()) {
                    if (columnList.indexOf(columnName) < 0) {
                        columnList.add(columnName);
                    }
                }
            }
            for (String columnName : columnList) {
                sql.append("`").append(columnName).append("`,");
            }
            // Drops the comma after the last column name.
            sql.setLength(sql.length() - 1);

            sql.append(") VALUES ");
            sql.append("(?");
            // The first ? is written before the loop, so the loop adds one ,? for each remaining
            // column.
            for (int i = 1; i < columnList.size(); i++) {
                sql.append(",?");
            }
            sql.append(")");
            statement = conn.prepareStatement(sql.toString());

            for (Map<String, Object> record : fields) {
                int parameterIndex = 1;
                for (String columnName : columnList) {
                    Object value = record.get(columnName);
                    statement.setObject(parameterIndex, value);
                    parameterIndex++;
                }
                statement.addBatch();
            }

            int[] result = statement.executeBatch();
            logger.debug("gaussdb成功插入 {} 条数据", result.length);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (statement != null) {
                statement.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * Updates the row whose id equals valueMap's id, setting every key in the map, id included. It
     * relies on keySet() and values() of the same unmodified map iterating in the same order, so
     * each ? in SET receives its own column's value.
     */
    public boolean updateData(RecordSet rs, Map<String, Object> valueMap) throws SQLException {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("updateData参数rs异常，期望单一记录");
        }
        String dbName = rs.getStr("schema_name");
        String tableName = rs.getStr("table_name");
        Connection conn = this.getConnection(rs);
        PreparedStatement statement = null;
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("UPDATE ");
            sql.append(dbName).append(".").append("`" + tableName + "`");
            sql.append(" SET ");
            // Worked example: {id: "a", v: 2} in that iteration order gives UPDATE s.`t` SET `id`
            // = ?, `v` = ? WHERE id = ? bound with a, 2, a.
            for (String columnName : valueMap.keySet()) {
                sql.append("`").append(columnName).append("` = ?, ");
            }
            // Strips the trailing comma and space left by the last SET entry.
            sql.setLength(sql.length() - 2);
            sql.append(" WHERE id = ?");
            statement = conn.prepareStatement(sql.toString());
            int index = 1;
            for (Object value : valueMap.values()) {
                statement.setObject(index++, value);
            }
            statement.setObject(index, valueMap.get("id"));
            int result = statement.executeUpdate();
            logger.debug("gaussdb成功更新 " + result + " 条数据");
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (statement != null) {
                statement.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * Deletes rows by id with one IN list of placeholders, binding each id as a string. A null or
     * empty list logs a warning and returns false before connecting; an SQLException is printed
     * and also yields false.
     */
    public boolean deleteData(RecordSet rs, List<String> ids) throws SQLException {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("deleteData参数rs异常，期望单一记录");
        }

        if (Objects.isNull(ids) || ids.isEmpty()) {
            logger.warn("deleteData参数ids不能为空");
            return false;
        }

        String dbName = rs.getStr("schema_name");
        String tableName = rs.getStr("table_name");
        Connection conn = this.getConnection(rs);
        PreparedStatement statement = null;

        try {
            StringBuilder sql = new StringBuilder();
            sql.append("DELETE FROM ");
            sql.append(dbName).append(".").append("`" + tableName + "`");
            sql.append(" WHERE id IN (");

            // For three ids the loop writes ?,?,? with a comma after every mark but the last.
            for (int i = 0; i < ids.size(); i++) {
                sql.append("?");
                if (i < ids.size() - 1) {
                    sql.append(",");
                }
            }

            sql.append(")");
            statement = conn.prepareStatement(sql.toString());
            for (int i = 0; i < ids.size(); i++) {
                statement.setString(i + 1, ids.get(i));
            }
            int result = statement.executeUpdate();
            logger.debug("成功删除 " + result + " 条数据");
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (statement != null) {
                statement.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
        return false;
    }

    /**
     * Selects rows through the filter-derived WHERE clause with limit, offset and optional
     * ordering; the parameters come from getWhereParamsFromFilter, which walks the filter in the
     * same order as the SQL builder so the ? marks line up.
     */
    public List<Map<String, Object>> searchData(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) throws SQLException {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("searchData参数rs异常，期望单一记录");
        }
        String dbName = rs.getStr("schema_name");
        String tableName = rs.getStr("table_name");
        String sql = getSqlFromFilter(filter, dbName, tableName, limit, offset, order);
        return this.query(rs, sql, getWhereParamsFromFilter(filter));
    }

    /**
     * Runs SELECT count(1) as count with the same WHERE clause and parses the first row's count
     * through its string form, so any numeric type the driver returns is accepted.
     */
    public Long countData(RecordSet rs, Filter filter) throws SQLException {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("countData参数rs异常，期望单一记录");
        }
        String dbName = rs.getStr("schema_name");
        String tableName = rs.getStr("table_name");
        String sql = getCountSqlFromFilter(filter, dbName, tableName);

        List<Map<String, Object>> result = this.query(rs, sql, getWhereParamsFromFilter(filter));
        return Long.parseLong(result.get(0).get("count").toString());
    }

    /**
     * Entry point for SQL without bind parameters; delegates with an empty list.
     */
    public List<Map<String, Object>> query(RecordSet rs, String sql) throws SQLException {
        return query(rs, sql, Collections.emptyList());
    }

    /**
     * Executes SQL on a fresh connection, binding params positionally with setObject, and returns
     * each row as a map keyed by the metadata column names. An SQLException is logged with the SQL
     * and rethrown; statement and connection are closed in finally, and closing the statement also
     * closes its result set under JDBC rules.
     */
    private List<Map<String, Object>> query(RecordSet rs, String sql, List<?> params) throws SQLException {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("query参数rs异常，期望单一记录");
        }
        Connection conn = this.getConnection(rs);
        PreparedStatement statement = null;
        List<Map<String, Object>> resultList = new ArrayList<>();
        try {
            statement = conn.prepareStatement(sql);
            for (int i = 0; i < params.size(); i++) {
                statement.setObject(i + 1, params.get(i));
            }
            java.sql.ResultSet resultSet = statement.executeQuery();
            // Column names are read once before the loop and reused for every row.
            int columnCount = resultSet.getMetaData().getColumnCount();
            List<String> columnNames = new ArrayList<>();
            for (int i = 1; i <= columnCount; i++) {
                columnNames.add(resultSet.getMetaData().getColumnName(i));
            }
            while (resultSet.next()) {
                Map<String, Object> row = new HashMap<>();
                for (String columnName : columnNames) {
                    Object value = resultSet.getObject(columnName);
                    row.put(columnName, value);
                }
                resultList.add(row);
            }
        } catch (SQLException e) {
            logger.error("gaussdb执行异常，sql:{}", sql);
            e.printStackTrace();
            throw e;
        } finally {
            if (statement != null) {
                statement.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
        return resultList;
    }


    // 函数类处理
    @MethodService(description = "最大值")
    public List<Map<String, Object>> max(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                         Long startTime, Long endTime) {
        // max, min, sum, avg and count differ only in the SQL function name handed to
        // getAggregationResult; every result row carries time set to startTime.
        return getAggregationResult(rs, "max", entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "最小值")
    public List<Map<String, Object>> min(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                         Long startTime, Long endTime) {
        return getAggregationResult(rs, "min", entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "求和值")
    public List<Map<String, Object>> sum(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                         Long startTime, Long endTime) {
        return getAggregationResult(rs, "sum", entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "平均值")
    public List<Map<String, Object>> avg(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                         Long startTime, Long endTime) {
        return getAggregationResult(rs, "avg", entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "计数值")
    public List<Map<String, Object>> count(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                           Long startTime, Long endTime) {
        return getAggregationResult(rs, "count", entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * Returns max minus min per group over [startTime, endTime). Sequence mode groups by entity
     * and property and binds entity ids then property ids; struct mode makes one max-min column
     * per property grouped by entity, binds only entity ids and flattens rows through
     * getStructResult. Empty id lists return null, a query failure is logged and returns null, and
     * a bad rs throws AppException.
     */
    @MethodService(description = "极差值")
    public List<Map<String, Object>> spread(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                            Long startTime, Long endTime) throws SQLException {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("spread参数rs异常，期望单一记录");
        }
        String aggMode = rs.getStr("agg_mode");
        String dbName = rs.getStr("schema_name");
        String tableName = rs.getStr("table_name");

        if (Objects.isNull(entityIds) || entityIds.isEmpty()) {
            logger.warn("spread实体ID列表不能为空");
            return null;
        }
        if (Objects.isNull(customPropertyIds) || customPropertyIds.isEmpty()) {
            logger.warn("spread属性ID列表不能为空");
            return null;
        }
        String entityIdsStr = placeholders(entityIds.size());
        List<Object> params = new ArrayList<>(entityIds);
        // Times are formatted by DateUtil and written into the SQL as quoted literals rather than
        // bound; the range includes startTime and excludes endTime.
        String startTimeStr = DateUtil.formatDateMilliSecond(startTime);
        String endTimeStr = DateUtil.formatDateMilliSecond(endTime);

        String sql = null;
        if ("sequence".equals(aggMode)) {
            String customPropertyIdsStr = placeholders(customPropertyIds.size());
            params.addAll(customPropertyIds);
            sql = String.format("select max(value)-min(value) as `value`,entity_id,custom_property_id " +
                            "from %s.`%s` where entity_id in(%s) and custom_property_id in(%s) " +
                            "and time >= '%s'  and time < '%s' group by entity_id,custom_property_id",
                    dbName, tableName, entityIdsStr, customPropertyIdsStr, startTimeStr, endTimeStr);
        } else if ("struct".equals(aggMode)) {
            // Worked example: property temp becomes max(`temp`)-min(`temp`) as `temp`, so the
            // result column carries the property name that getStructResult later uses as
            // custom_property_id.
            customPropertyIds = customPropertyIds.stream().map(bean -> String.format("max(%s)-min(%s) as %s", quoteIdentifier(bean), quoteIdentifier(bean), quoteIdentifier(bean))).collect(Collectors.toList());
            String customPropertyIdsStr = String.join(",", customPropertyIds);
            sql = String.format("select entity_id,%s " +
                            "from %s.`%s` where entity_id in(%s) " +
                            "and time >= '%s'  and time < '%s' group by entity_id",
                    customPropertyIdsStr, dbName, tableName, entityIdsStr, startTimeStr, endTimeStr);
        }
        try {
            List<Map<String, Object>> mapList = this.query(rs, sql, params);
            if ("struct".equals(aggMode)) {
                return getStructResult(mapList, startTime);
            }
            for (Map<String, Object> map : mapList) {
                // Sequence rows already hold entity_id, custom_property_id and value; only the
                // bucket time is added.
                map.put("time", startTime);
            }
            return mapList;
        } catch (Exception ex) {
            logger.error("gaussdb getAggregationReslut失败:{},sql:{}", ex, sql);
        }
        return null;
    }


    /**
     * first and last share getAggResultByPartition and differ only in the window function name,
     * which in struct mode also picks ascending or descending time order.
     */
    @MethodService(description = "第一条值")
    public List<Map<String, Object>> first(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                           Long startTime, Long endTime) {
        return getAggResultByPartition(rs, "FIRST_VALUE", entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * Computes the median per entity and property over [startTime, endTime). It first calls count
     * for the number of non-null values per pair, then reads the middle row, or averages the two
     * middle rows, with ORDER BY, LIMIT and OFFSET. Pairs go 100 at a time into one UNION ALL
     * query, and every result's time is replaced by startTime. Exceptions are logged and give an
     * empty list; empty id lists give null.
     */
    @MethodService(description = "中位数值")
    public List<Map<String, Object>> middle(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                            Long startTime, Long endTime) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            logger.error("middle参数rs异常，期望单一记录", rs.getIds());
            return new ArrayList<>();
        }
        String aggMode = rs.getStr("agg_mode");
        String dbName = rs.getStr("schema_name");
        String tableName = rs.getStr("table_name");
        if (Objects.isNull(entityIds) || entityIds.isEmpty()) {
            logger.warn("middle实体ID列表不能为空");
            return null;
        }
        if (Objects.isNull(customPropertyIds) || customPropertyIds.isEmpty()) {
            logger.warn("middle属性ID列表不能为空");
            return null;
        }

        try {
            String startTimeStr = DateUtil.formatDateMilliSecond(startTime);
            String endTimeStr = DateUtil.formatDateMilliSecond(endTime);
            List<Map<String, Object>> result = new ArrayList<>();

            // In struct mode count already flattens its wide rows through getStructResult, so in
            // both modes each entry has entity_id, custom_property_id and value, which the loop
            // below relies on.
            List<Map<String, Object>> countsList = this.count(rs, entityIds, customPropertyIds, startTime, endTime);
            int pageSize = 100;
            // Ceiling division: 250 pairs with pageSize 100 give (250 + 99) / 100 = 3 pages
            // holding 100, 100 and 50 pairs.
            int pageCount = (countsList.size() + pageSize - 1) / pageSize;
            // Counts across all pages so each derived table gets a distinct alias t1, t2 and so
            // on.
            int tempTableCount = 1;
            for (int i = 0; i < pageCount; i++) {

                List<Map<String, Object>> currentList = countsList.stream().skip((long) i * pageSize).limit(pageSize).collect(Collectors.toList());

                List<String> sqlList = new ArrayList<>();
                List<Object> params = new ArrayList<>();
                for (Map<String, Object> counts : currentList) {
                    String entityId = MapUtils.getString(counts, "entity_id");
                    String custom_property_id = MapUtils.getString(counts, "custom_property_id");
                    // MapUtils.getIntValue yields 0 for a missing value, so such pairs fall into
                    // the skip below along with pairs that have no readings.
                    int count = MapUtils.getIntValue(counts, "value");

                    if (count == 0) {
                        continue;
                    }

                    if ("sequence".equals(aggMode)) {
                        String sql;
                        // Odd count: the median is the single row at offset count/2 in value
                        // order; count 5 reads offset 2, the third smallest.
                        if (count % 2 == 1) {
                            sql = "(";
                            sql += String.format("select * from (select time,`value`,? as entity_id,? as custom_property_id from %s.`%s` " +
                                            "where entity_id=? and custom_property_id=? and time>='%s' and time<'%s' and `value` is not null order by `value` limit 1 offset %s) %s",
                                    dbName, tableName, startTimeStr, endTimeStr, count / 2, "t" + tempTableCount);
                            // Four parameters per subquery: the two constants selected as
                            // entity_id and custom_property_id, then the two WHERE values, in the
                            // order their ? marks appear.
                            Collections.addAll(params, entityId, custom_property_id, entityId, custom_property_id);

                            sql += ")";
                            sqlList.add(sql);
                        } else {
                            // Even count: two rows from offset count/2 - 1 are averaged and the
                            // earlier time kept; count 4 reads offsets 1 and 2, the second and
                            // third smallest.
                            sql = "(";
                            sql += String.format("select min(time) as time, avg(`value`) as `value`,? as entity_id,? as custom_property_id from (select * from %s.`%s` where entity_id=? and " +
                                            "custom_property_id=? and time >= '%s' and time < '%s' and `value` is not null order by `value` limit 2 offset %s)  %s",
                                    dbName, tableName, startTimeStr, endTimeStr, count / 2 - 1, "t" + tempTableCount);
                            Collections.addAll(params, entityId, custom_property_id, entityId, custom_property_id);

                            sql += ")";
                            sqlList.add(sql);
                        }
                    } else {
                        String sql;
                        // Struct tables hold one column per property, so the quoted property id
                        // fills the column positions and only three parameters are bound: the two
                        // selected constants and the entity id.
                        if (count % 2 == 1) {
                            sql = "(";
                            sql += String.format("select * from (select time,%s as `value`,? as entity_id,? as custom_property_id from %s.`%s` " +
                                            "where entity_id=? and %s is not null and time>='%s' and time<'%s' order by %s limit 1 offset %s)  %s",
                                    quoteIdentifier(custom_property_id), dbName, tableName, quoteIdentifier(custom_property_id), startTimeStr, endTimeStr, quoteIdentifier(custom_property_id), count / 2, "t" + tempTableCount);
                            Collections.addAll(params, entityId, custom_property_id, entityId);

                            sql += ")";
                            sqlList.add(sql);
                        } else {
                            sql = "(";
                            sql += String.format("select min(time) as time, avg(%s) as `value`,? as entity_id,? as custom_property_id from (select * from %s.`%s` where " +
                                            "entity_id=? and %s is not null and time >= '%s' and time < '%s' order by %s limit 2 offset %s) %s",
                                    quoteIdentifier(custom_property_id), dbName, tableName, quoteIdentifier(custom_property_id), startTimeStr, endTimeStr, quoteIdentifier(custom_property_id), count / 2 - 1, "t" + tempTableCount);
                            Collections.addAll(params, entityId, custom_property_id, entityId);

                            sql += ")";
                            sqlList.add(sql);
                        }
                    }
                    tempTableCount++;
                }

                if (sqlList.size() > 0) {
                    // Each page's subqueries are wrapped in one outer select so a single round
                    // trip returns all medians of the page.
                    String resultSql = String.format("select * from (%s) tmp", String.join(" union all ", sqlList));
                    List<Map<String, Object>> currentResult = this.query(rs, resultSql, params);
                    for (Map<String, Object> item : currentResult) {
                        item.put("time", startTime);
                    }
                    result.addAll(currentResult);
                }
            }
            return result;
        } catch (Exception e) {
            logger.error("GaussStore 查询中位数异常,id:{}, entityIds：{}, customPropertyIds：{}, startTime:{}, endTime：{}",
                    rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }

    @MethodService(description = "最后一条值")
    public List<Map<String, Object>> last(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                          Long startTime, Long endTime) {
        return getAggResultByPartition(rs, "LAST_VALUE", entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * Counts distinct non-null values per entity and property over [startTime, endTime). Sequence
     * mode binds property ids before entity ids to match the SQL; struct mode builds one
     * COUNT(DISTINCT column) per property grouped by entity and flattens the wide rows here the
     * same way getStructResult does. A failure is logged and returns null; a bad rs throws
     * AppException.
     */
    @MethodService(description = "去重计数值")
    public List<Map<String, Object>> discount(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                              Long startTime, Long endTime) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("discount参数rs异常，期望单一记录");
        }
        String aggMode = rs.getStr("agg_mode");
        String dbName = rs.getStr("schema_name");
        String tableName = rs.getStr("table_name");
        String entityIdsStr = placeholders(entityIds.size());
        String customPropertyIdsStr = placeholders(customPropertyIds.size());
        List<Object> params = new ArrayList<>();
        String startTimeStr = DateUtil.formatDateMilliSecond(startTime);
        String endTimeStr = DateUtil.formatDateMilliSecond(endTime);

        String sql = null;
        try {
            if ("sequence".equals(aggMode)) {
                sql = "select entity_id,custom_property_id,COUNT(DISTINCT value) as `value` " +
                        "from " + dbName + "." + tableName + " where custom_property_id in(" +
                        customPropertyIdsStr + ") and entity_id in(" + entityIdsStr + ") and time >= '" + startTimeStr + "'" +
                        " and time < '" + endTimeStr + "' and value is not null " +
                        " GROUP BY entity_id,custom_property_id;";
                // Order matters: custom_property_id in(...) precedes entity_id in(...) in the SQL
                // above, so property ids are bound first.
                params.addAll(customPropertyIds);
                params.addAll(entityIds);
            } else if ("struct".equals(aggMode)) {
                // Worked example: properties a and b give COUNT(DISTINCT `a`) as
                // `a`,COUNT(DISTINCT `b`) as `b`, so each result column is named after its
                // property.
                String countStr = customPropertyIds.stream().map(p -> "COUNT(DISTINCT " + quoteIdentifier(p) + ") as " + quoteIdentifier(p)).collect(Collectors.joining(","));
                sql = "select entity_id," + countStr + " from " + dbName + "." + tableName + " where entity_id in(" +
                        entityIdsStr + ") and time >= '" + startTimeStr + "'" +
                        " and time < '" + endTimeStr + "'" +
                        " GROUP BY entity_id;";
                params.addAll(entityIds);
            }
            List<Map<String, Object>> mapList = this.query(rs, sql, params);
            if ("struct".equals(aggMode)) {
                List<Map<String, Object>> resultMapList = new ArrayList<>();
                for (Map<String, Object> map : mapList) {
                    String entityId = (String) map.get("entity_id");
                    for (Map.Entry<String, Object> entry : map.entrySet()) {
                        String key = entry.getKey();
                        if (!"entity_id".equals(key)) {
                            Object value = entry.getValue();
                            Map<String, Object> resultMap = new HashMap<>();
                            resultMap.put("time", startTime);
                            resultMap.put("entity_id", entityId);
                            resultMap.put("custom_property_id", key);
                            resultMap.put("value", value);
                            resultMapList.add(resultMap);
                        }
                    }
                }
                return resultMapList;
            } else {
                for (Map<String, Object> map : mapList) {
                    map.put("time", startTime);
                }
                return mapList;
            }
        } catch (Exception ex) {
            logger.error("gaussdb discount失败：{},sql:{}", ex, sql);
        }
        return null;
    }

    /**
     * Returns every stretch of consecutive equal values per entity and property together with how
     * long it lasted. The query yields time, value and a key joining entity and property with an
     * underscore, and dealStateResult sorts, groups and measures the runs. No rows give an empty
     * list; a failure is logged and returns null.
     */
    @MethodService(description = "状态聚合值")
    public List<Map<String, Object>> state(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                           Long startTime, Long endTime) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("state参数rs异常，期望单一记录");
        }
        String dbName = rs.getStr("schema_name");
        String tableName = rs.getStr("table_name");
        String aggMode = rs.getStr("agg_mode");

        List<Map<String, Object>> result = new ArrayList<>();
        String sql = null;

        String entityIdsStr = placeholders(entityIds.size());
        List<Object> params = new ArrayList<>();
        String startTimeStr = DateUtil.formatDateMilliSecond(startTime);
        String endTimeStr = DateUtil.formatDateMilliSecond(endTime);

        if ("sequence".equals(aggMode)) {
            String customPropertyIdsStr = placeholders(customPropertyIds.size());
            params.addAll(entityIds);
            params.addAll(customPropertyIds);
            // CONCAT_WS builds the grouping key entity_id_property, which dealStateResult later
            // splits at the first underscore.
            sql = String.format("SELECT CONCAT_WS('_',entity_id,custom_property_id) AS custom_property_id,value,time FROM %s.`%s` \n" +
                            "WHERE entity_id in(%s) and custom_property_id in (%s) and time >= '%s' AND time < '%s'",
                    dbName, tableName, entityIdsStr, customPropertyIdsStr, startTimeStr, endTimeStr);
        } else if ("struct".equals(aggMode)) {
            List<String> sqls = new ArrayList<>();
            for (String customPropertyId : customPropertyIds) {
                // Struct mode emits one SELECT per property, binding the property id for the key
                // and then the entity ids, and joins them with UNION ALL so every property yields
                // rows shaped like sequence mode.
                String tempSql = String.format("SELECT CONCAT_WS('_',entity_id,?) AS custom_property_id,%s AS value,time\n" +
                        "FROM %s.`%s` WHERE entity_id in(%s) and time >= '%s' AND time < '%s'", quoteIdentifier(customPropertyId), dbName, tableName, entityIdsStr, startTimeStr, endTimeStr);
                sqls.add(tempSql);
                params.add(customPropertyId);
                params.addAll(entityIds);
            }
            sql = String.join(" UNION ALL ", sqls);
        }

        try {
            List<Map<String, Object>> temps = this.query(rs, sql, params);
            if (CollectionUtils.isEmpty(temps)) {
                return result;
            }

            dealStateResult(endTime, temps, result);
            return result;
        } catch (Exception ex) {
            logger.error("gaussdb state异常：{},sql:{}", ex, sql);
        }
        return null;
    }

    /**
     * The four adjacent methods differ only in the AdjacentType passed to getAdjacentResult, which
     * AdjacentUtils applies to each value and its predecessor.
     */
    @MethodService(description = "相邻和")
    public List<Map<String, Object>> adjacentSum(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                                    Long startTime, Long endTime) {
        return getAdjacentResult(rs, AdjacentType.ADJACENT_SUM, entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "相邻差")
    public List<Map<String, Object>> adjacentDiff(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                                  Long startTime, Long endTime) {
        return getAdjacentResult(rs, AdjacentType.ADJACENT_DIFF, entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "相邻和")
    public List<Map<String, Object>> adjacentMulti(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                                  Long startTime, Long endTime) {
        return getAdjacentResult(rs, AdjacentType.ADJACENT_MULTI, entityIds, customPropertyIds, startTime, endTime);
    }

    @MethodService(description = "相邻和")
    public List<Map<String, Object>> adjacentDiffRate(RecordSet rs, List<String> entityIds, List<String> customPropertyIds,
                                                  Long startTime, Long endTime) {
        return getAdjacentResult(rs, AdjacentType.ADJACENT_DIFF_RATE, entityIds, customPropertyIds, startTime, endTime);
    }

    /**
     * Groups rows by the combined key, sorts each group by time and collapses runs of equal
     * consecutive values into one result whose duration runs from the run's first time to the next
     * differing row, or to endTime for the last run. Worked example with endTime 30: values A at
     * 0, A at 10, B at 20 give A with time 0 and duration 20, then B with time 20 and duration 10.
     */
    private void dealStateResult(Long endTime, List<Map<String, Object>> temps, List<Map<String, Object>> result) {
        Map<String, List<Map<String, Object>>> groupedTemps = temps.stream()
                .collect(Collectors.groupingBy(map -> (String) map.get("custom_property_id")));

        for (Map.Entry<String, List<Map<String, Object>>> entry : groupedTemps.entrySet()) {
            List<Map<String, Object>> mapList = entry.getValue();

            // 对每个自定义属性ID对应的数据按时间进行升序排列
            Comparator<Map<String, Object>> timestampComparator = (m1, m2) -> {
                Object time1 = m1.get("time");
                Object time2 = m2.get("time");

                // Both times must share a type, LocalDateTime or Timestamp; any other pair throws
                // IllegalArgumentException, which state catches and turns into null.
                if (time1 instanceof LocalDateTime && time2 instanceof LocalDateTime) {
                    return ((LocalDateTime) time1).compareTo((LocalDateTime) time2);
                } else if (time1 instanceof Timestamp && time2 instanceof Timestamp) {
                    return ((Timestamp) time1).compareTo((Timestamp) time2);
                } else {
                    throw new IllegalArgumentException("time数据类型异常:time1类型为：" + time1.getClass().getSimpleName());
                }
            };
            // The grouped list is sorted in place, so the run scan below sees rows in time order.
            mapList.sort(timestampComparator);

            for (int i = 0; i < mapList.size(); i++) {
                Map<String, Object> currentMap = mapList.get(i);
                long duration = 0;

                // The run's start time is taken before i moves, so it stays the first row of the
                // run.
                Long currentTime = DateUtil.getGaussdbTime(currentMap.get("time"));
                Object value = currentMap.get("value");

                Boolean nextIsSame = true;

                // 依次向后找到和当前值相同的值，累计时长
                while (i < mapList.size() - 1) {
                    // Advances i across every following row with an equal value; Objects.equals
                    // treats two nulls as equal, so nulls form runs too. When the loop ends i
                    // points at the run's last row.
                    if (nextIsSame) {
                        Map<String, Object> nextMap = mapList.get(i + 1);
                        if (Objects.equals(value, nextMap.get("value"))) {
                            i++;
                            continue;
                        }
                        nextIsSame = false;
                    } else {
                        break;
                    }
                }

                // 下一条数据的时间
                if (i < mapList.size() - 1) {
                    // A following row exists, so the run ends where the next different value
                    // starts.
                    Map<String, Object> nextMap = mapList.get(i + 1);
                    Long nextTime = DateUtil.getGaussdbTime(nextMap.get("time"));
                    duration = nextTime - currentTime;
                } else {
                    // The final run of a group lasts until the query's endTime.
                    duration = endTime - currentTime;
                }

                String tempStr = (String) currentMap.get("custom_property_id");

                // 按第一个下划线拆分出 entityId 和 customPropertyId
                String[] parts = tempStr.split("_", 2);
                // Splitting at the first underscore expects entity ids without underscores, while
                // property ids may contain them; a key that does not split into two parts produces
                // no result.
                if (parts.length == 2) {
                    String entityId = parts[0];
                    String customPropertyId = parts[1];
                    long timestamp = DateUtil.getGaussdbTime(currentMap.get("time"));
                    // 创建一个新的 Map，并将获取到的值放入其中
                    Map<String, Object> map = new HashMap<>();
                    map.put("entity_id", entityId);
                    map.put("custom_property_id", customPropertyId);
                    map.put("value", value);
                    map.put("time", timestamp);
                    map.put("duration", duration);

                    // 将新的 Map 添加到 result 中
                    result.add(map);
                }
            }
        }
    }

    /**
     * Returns the first or last non-null value per entity and property in [startTime, endTime),
     * with time set to startTime. Sequence mode runs the window function over each entity and
     * property partition across the full frame, and DISTINCT collapses the identical per-row
     * results to one row per pair. Struct mode keeps the row numbered 1 per entity for each
     * property and joins those with UNION ALL. Failures are logged and return null, as do empty id
     * lists; a bad rs throws AppException.
     */
    private List<Map<String, Object>> getAggResultByPartition(RecordSet rs, String method, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("last参数rs异常，期望单一记录");
        }

        if (Objects.isNull(entityIds) || entityIds.isEmpty()) {
            logger.warn("getAggregationSql实体ID列表不能为空");
            return null;
        }
        if (Objects.isNull(customPropertyIds) || customPropertyIds.isEmpty()) {
            logger.warn("getAggregationSql属性ID列表不能为空");
            return null;
        }

        String aggMode = rs.getStr("agg_mode");
        String dbName = rs.getStr("schema_name");
        String tableName = rs.getStr("table_name");
        String entityIdsStr = placeholders(entityIds.size());
        List<Object> params = new ArrayList<>();
        String startTimeStr = DateUtil.formatDateMilliSecond(startTime);
        String endTimeStr = DateUtil.formatDateMilliSecond(endTime);

        String sql = null;
        try {
            if ("sequence".equals(aggMode)) {
                String customPropertyIdsStr = placeholders(customPropertyIds.size());
                params.addAll(entityIds);
                params.addAll(customPropertyIds);
                sql = String.format("SELECT DISTINCT %s(`%s`) over(partition by entity_id,custom_property_id order by time rows between unbounded preceding and unbounded following) as `value`,entity_id,custom_property_id " +
                                "FROM %s.`%s` where entity_id in(%s) and custom_property_id in (%s) " +
                                "and time >= '%s'  and time < '%s' and `value` is not null",
                        method, "value", dbName, tableName, entityIdsStr, customPropertyIdsStr, startTimeStr, endTimeStr);
            } else if ("struct".equals(aggMode)) {
                // FIRST_VALUE keeps the earliest row; any other method name keeps the latest.
                String order = "asc";
                if (Objects.equals(method, "FIRST_VALUE")) {
                    order = "asc";
                } else {
                    order = "desc";
                }
                List<String> sqlList = new ArrayList<>();
                for (String customPropertyId : customPropertyIds) {
                    // CONCAT turns the property value into text so UNION ALL branches over columns
                    // of different types share one value type; the loop after the query converts
                    // it back using columnsTypeMap.
                    String sqlItem = "(select entity_id,? as custom_property_id,CONCAT(" + quoteIdentifier(customPropertyId) + ") as `value`" +
                            " from(select entity_id,"+quoteIdentifier(customPropertyId)+",ROW_NUMBER() OVER (PARTITION BY entity_id ORDER BY time " + order + ") AS rn from " + dbName + ".`" + tableName + "` " +
                            " where time>='" + startTimeStr + "' and time<'" + endTimeStr + "' and entity_id in (" + entityIdsStr + ")" +
                            " and " + quoteIdentifier(customPropertyId) + " is not null ) a where rn=1)";
                    sqlList.add(sqlItem);
                    // Each branch binds the property id selected as custom_property_id, then the
                    // entity ids of its IN list.
                    params.add(customPropertyId);
                    params.addAll(entityIds);
                }
                sql = String.format("select * from (%s) tmp", String.join(" union all ", sqlList));
            }

            List<Map<String, Object>> mapList = this.query(rs, sql, params);
            Map<String,Object> columnsTypeMap = (Map<String, Object>) rs.get("columnsTypeMap");
            for (Map<String, Object> map : mapList) {
                map.put("time", startTime);
                if ("struct".equals(aggMode)) {
                    String customPropertyId = map.get("custom_property_id").toString();
                    if (columnsTypeMap.containsKey(customPropertyId)) {
                        // The value is not null here because each branch filters on its column
                        // being non-null; properties absent from columnsTypeMap keep their text
                        // form.
                        Object value = getColumnValue(columnsTypeMap.get(customPropertyId).toString(), map.get("value").toString());
                        map.put("value", value);
                    }
                }
            }
            return mapList;
        } catch (Exception ex) {
            logger.error("gaussdb getAggResultByPartition失败：{},sql:{}", ex, sql);
        }
        return null;
    }

    /**
     * Shared path for max, min, sum, avg and count: builds SQL through getAggregationSql, binds
     * entity ids and, in sequence mode, property ids in that order, and stamps time with
     * startTime, flattening struct rows through getStructResult. A bad rs gives an empty list; a
     * query failure is logged and gives null.
     */
    private List<Map<String, Object>> getAggregationResult(RecordSet rs, String method, List<String> entityIds, List<String> customPropertyIds,
                                                                  Long startTime, Long endTime) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            logger.error("msqyStore, max参数rs异常，期望单一记录");
            return new ArrayList<>();
        }
        String aggMode = rs.getStr("agg_mode");
        String dbName = rs.getStr("schema_name");
        String tableName = rs.getStr("table_name");
        String sql = getAggregationSql(aggMode, dbName, tableName, method, "value", entityIds, customPropertyIds, startTime, endTime);
        List<Object> params = new ArrayList<>();
        if (sql != null) {
            params.addAll(entityIds);
            if ("sequence".equals(aggMode)) {
                params.addAll(customPropertyIds);
            }
        }
        try {
            List<Map<String, Object>> mapList = this.query(rs, sql, params);
            if ("struct".equals(aggMode)) {
                return getStructResult(mapList, startTime);
            } else {
                for (Map<String, Object> map : mapList) {
                    map.put("time", startTime);
                }
                return mapList;
            }
        } catch (Exception ex) {
            logger.error("GaussStore getAggregationResult失败:{},sql:{}", ex, sql);
        }
        return null;
    }

    /**
     * Turns each wide row into one row per column other than entity_id. Worked example:
     * {entity_id: e1, temp: 5, hum: 7} becomes two rows with custom_property_id temp and hum, both
     * carrying entity_id e1 and time startTime.
     */
    private static List<Map<String, Object>> getStructResult(List<Map<String, Object>> mapList, Long startTime) {
        List<Map<String, Object>> resultMapList = new ArrayList<>();
        for (Map<String, Object> map : mapList) {
            String entityId = (String) map.get("entity_id");
            for (Map.Entry<String, Object> mapEntry : map.entrySet()) {
                String key = mapEntry.getKey();
                if ("entity_id".equals(key)) {
                    continue;
                }
                Object value = mapEntry.getValue();
                Map<String, Object> resultMap = new HashMap<>();
                resultMap.put("time", startTime);
                resultMap.put("entity_id", entityId);
                resultMap.put("custom_property_id", key);
                resultMap.put("value", value);
                resultMapList.add(resultMap);
            }
        }
        return resultMapList;
    }

    /**
     * Builds the grouped aggregate SQL for either layout, or returns null when either id list is
     * null or empty. Sequence mode applies method to field and drops null values; struct mode
     * applies it to each quoted property column. Worked example for avg over two entities and one
     * property in sequence mode: select avg(value) as `value`,entity_id,custom_property_id from
     * s.`t` where entity_id in(?,?) and custom_property_id in(?) with the time range and grouping
     * appended.
     */
    private String getAggregationSql(String aggMode, String dbName, String tableName, String method, String field,
                                     List<String> entityIds, List<String> customPropertyIds,
                                     Long startTime, Long endTime) {
        if (Objects.isNull(entityIds) || entityIds.isEmpty()) {
            logger.warn("getAggregationSql实体ID列表不能为空");
            return null;
        }
        if (Objects.isNull(customPropertyIds) || customPropertyIds.isEmpty()) {
            logger.warn("getAggregationSql属性ID列表不能为空");
            return null;
        }
        String entityIdsStr = placeholders(entityIds.size());
        String startTimeStr = DateUtil.formatDateMilliSecond(startTime);
        String endTimeStr = DateUtil.formatDateMilliSecond(endTime);

        String sql = null;
        if ("sequence".equals(aggMode)) {
            String customPropertyIdsStr = placeholders(customPropertyIds.size());
            sql = String.format("select %s(%s) as `value`,entity_id,custom_property_id " +
                            "from %s.`%s` where entity_id in(%s) and custom_property_id in(%s) " +
                            "and time >= '%s'  and time < '%s' and `value` is not null group by entity_id,custom_property_id",
                    method, field, dbName, tableName, entityIdsStr, customPropertyIdsStr, startTimeStr, endTimeStr);
        } else if ("struct".equals(aggMode)) {
            // Reassigning the parameter changes only this method's local reference; the caller's
            // list still holds the raw ids that getAggregationResult binds.
            customPropertyIds = customPropertyIds.stream().map(bean -> String.format("%s(%s) as %s", method, quoteIdentifier(bean), quoteIdentifier(bean))).collect(Collectors.toList());
            String customPropertyIdsStr = String.join(",", customPropertyIds);
            sql = String.format("select entity_id,%s " +
                            "from %s.`%s` where entity_id in(%s) " +
                            "and time >= '%s'  and time < '%s' group by entity_id",
                    customPropertyIdsStr, dbName, tableName, entityIdsStr, startTimeStr, endTimeStr);
        }
        return sql;
    }

    /**
     * Without an order string the query is limit/offset only; with one, DbUtils.getOrderSql builds
     * the ORDER BY and quotes column names through quoteIdentifier.
     */
    private String getSqlFromFilter(Filter filter, String database, String tableName, Integer limit, Integer offset, String order) {
        String whereSql = getWhereSqlFromFilter(filter);
        if (StringUtils.isBlank(order)) {
            return String.format("SELECT * FROM %s.`%s` %s limit %s offset %s ", database, tableName, whereSql, limit, offset);
        } else {
            return String.format("SELECT * FROM %s.`%s` %s order by %s limit %s offset %s ", database, tableName, whereSql, DbUtils.getOrderSql(order, GaussdbStore::quoteIdentifier), limit, offset);
        }
    }

    /**
     * Uses the same WHERE builder as getSqlFromFilter, so a count and a page for the same filter
     * agree.
     */
    private String getCountSqlFromFilter(Filter filter, String database, String tableName) {
        String whereSql = getWhereSqlFromFilter(filter);
        return String.format("SELECT count(1) as count FROM %s.`%s` %s ", database, tableName, whereSql);
    }

    /**
     * Turns each FilterOp into an AND clause after the fixed where 1=1, skipping elements of any
     * other type. String comparison values, in-list items and like patterns become ? marks; other
     * comparison values are written into the SQL through toString. Any other operator throws
     * AppException. Worked example: name = "a", v > 3 and id in [x, y] give where 1=1 and name = ?
     * and v > 3 and id in (?,?) .
     */
    private String getWhereSqlFromFilter(Filter filter) {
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
                // This switch must stay in step with getWhereParamsFromFilter: every branch that
                // writes ? here has a matching add there, in the same traversal order.
                switch (op) {
                    case "=":
                    case "!=":
                    case ">":
                    case "<":
                    case ">=":
                    case "<=":
                        // 参数值如果是字符，则用引号拼接
                        if (value instanceof String) {
                            whereSql.append(String.format("and %s %s ? ", field, op));
                        } else {
                            whereSql.append(String.format("and %s %s %s ", field, op, value));
                        }
                        break;
                    case "in":
                        List<String> valueList = (List<String>) value;
                        String ps = placeholders(valueList.size());
                        whereSql.append(String.format("and %s in (%s) ", field, ps));
                        break;
                    case "like":
                        whereSql.append(String.format("and %s like ? ", field));
                        break;
                    default:
                        throw new AppException(String.format("不支持的逻辑符号:%s", op));
                }
            }
        }
        return whereSql.toString();
    }

    /**
     * Collects bind values in filter order: each in-list item as a string, a like value wrapped in
     * %, and a String value of any other operator; non-string comparison values add nothing
     * because the SQL builder inlined them. For the example in getWhereSqlFromFilter the result is
     * a, x, y.
     */
    private List<Object> getWhereParamsFromFilter(Filter filter) {
        List<Object> params = new ArrayList<>();
        if (filter != null) {
            for (Object filterOp : filter) {
                if (!(filterOp instanceof Filter.FilterOp)) {
                    continue;
                }
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                Object value = child.getValue();
                String op = child.getOp();
                if ("in".equals(op)) {
                    for (Object p : (List<?>) value) {
                        params.add(String.valueOf(p));
                    }
                } else if ("like".equals(op)) {
                    // Any % already in the value is removed before wrapping, so ab%c is bound as
                    // %abc% and the match is always a contains test.
                    params.add("%" + value.toString().replace("%", "") + "%");
                } else if (value instanceof String) {
                    params.add(value);
                }
            }
        }
        return params;
    }

    /**
     * Comma-separated ? marks: 3 gives ?,?,? and 0 gives an empty string.
     */
    private static String placeholders(int count) {
        return String.join(",", Collections.nCopies(count, "?"));
    }

    /**
     * Wraps a name in backticks and doubles any backtick inside it, so a`b becomes `a``b`; null is
     * rendered as the word null.
     */
    private static String quoteIdentifier(String name) {
        return "`" + String.valueOf(name).replace("`", "``") + "`";
    }

    /**
     * Maps the model's type names to column types: Integer, Long and Double all become double
     * precision and Boolean becomes tinyint. Unknown names are logged and give null.
     */
    private static String getColumnType(String type) {
        String columnType = null;
        switch (type) {
            case "String":
            case "JSON":
                columnType = "varchar(255)";
                break;
            case "Integer":
            case "Long":
            case "Double":
                columnType = "double precision";
                break;
            case "Boolean":
                columnType = "tinyint";
                break;
            case "DateTime":
                columnType = "TIMESTAMP(3)";
                break;
            default:
                logger.error("未支持的类型：{}", type);
                return null;
        }
        return columnType;
    }

    /**
     * Opens a new connection from the record's url, username and password on each call; the caller
     * owns it and must close it. Any failure is logged, sent to the key log through the
     * iiot_log_loki model and rethrown as AppException.
     */
    private Connection getConnection(RecordSet rs) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("getConnectId参数rs异常，期望单一记录");
        }
        String url = rs.getStr("url");
        String username = rs.getStr("username");
        String password = rs.getStr("password");
        try {
            String firstUrl = url;
            Class.forName("com.huawei.gaussdb.jdbc.Driver");
            return DriverManager.getConnection(firstUrl, username, password);
        } catch (Exception ex) {
            logger.error("=====================================gaussdb无法连接=======================================");
            logger.error("gaussdb存储服务-->连接异常，请检测配置【{}】，异常信息：", url, ex);
            // 记录关键日志
            KeyLogUtils.error(rs.getMeta().get("iiot_log_loki"),
                    "存储服务-->iiot_gaussdb_store连接异常，请检测配置【"+url+"】，异常信息：：" + ex);

            throw new AppException(ex);
        }
    }

    /**
     * Connects to the URL part before the database name and creates that database when getCatalogs
     * does not list it. The name always comes from the URL, overriding the database property read
     * just above. Failures are logged and sent to the key log but not thrown.
     */
    private void checkDB(RecordSet rs) throws SQLException {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("getConnectId参数rs异常，期望单一记录");
        }
        String url = rs.getStr("url");
        String username = rs.getStr("username");
        String password = rs.getStr("password");
        String dbname = rs.getStr("database");
        dbname = DbUtils.getDbNameFromJDBCUrl(url);
        Connection conn = null;
        try {
            Class.forName("com.huawei.gaussdb.jdbc.Driver");
            String firstUrl = url.split(dbname)[0];
            conn = DriverManager.getConnection(firstUrl, username, password);
            if (!this.existsDB(conn, dbname)) {
                createDB(conn, dbname);
            }
        } catch (Exception ex) {
            logger.error("=====================================gaussdb无法连接=======================================");
            logger.error("gaussdb存储服务-->连接异常，请检测配置【{}】，异常信息：", url, ex);
            // 记录关键日志
            KeyLogUtils.error(rs.getMeta().get("iiot_log_loki"),
                    "存储服务-->iiot_gaussdb_store连接异常，请检测配置【"+url+"】，异常信息：：" + ex);
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * Connects with the full URL and creates schema_name when existsSchema does not find it.
     * Connection failures are logged and sent to the key log rather than thrown, so init carries
     * on even when the schema could not be checked.
     */
    private void checkSchema(RecordSet rs) throws SQLException {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new AppException("getConnectId参数rs异常，期望单一记录");
        }
        String url = rs.getStr("url");
        String username = rs.getStr("username");
        String password = rs.getStr("password");
        String dbname = rs.getStr("database");
        dbname = DbUtils.getDbNameFromJDBCUrl(url);
        Connection conn = null;
        try {
            Class.forName("com.huawei.gaussdb.jdbc.Driver");
            conn = DriverManager.getConnection(url, username, password);
            String schemaName = rs.getStr("schema_name");
            if (!this.existsSchema(conn, schemaName)) {
                createSchema(conn, schemaName);
            }
        } catch (Exception ex) {
            logger.error("=====================================gaussdb无法连接=======================================");
            logger.error("gaussdb存储服务-->连接异常，请检测配置【{}】，异常信息：", url, ex);
            // 记录关键日志
            KeyLogUtils.error(rs.getMeta().get("iiot_log_loki"),
                    "存储服务-->iiot_gaussdb_store连接异常，请检测配置【"+url+"】，异常信息：：" + ex);
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }

    // 合并标签和字段的类型映射
    private Map<String, Object> getFieldTypeMap(Map<String, Object> tableTags, Map<String, Object> tableFields) {
        // Always returns a new map, empty when both inputs are null or empty; the putAll order
        // lets fields override tags of the same name.
        Map<String, Object> result = new HashMap<>();
        if (tableTags != null && tableTags.size() > 0) {
            result.putAll(tableTags);
        }
        if (tableFields != null && tableFields.size() > 0) {
            result.putAll(tableFields);
        }
        return result;
    }

    /**
     * Converts a text value back to the type named by type. Boolean treats 1 as true and otherwise
     * uses Boolean.valueOf, so 0 or any text other than true in any case gives false; DateTime
     * stays text; an unknown type is logged and the text returned unchanged. Integer, Long and
     * Double parse with valueOf and throw NumberFormatException on text they cannot read.
     */
    private static Object getColumnValue(String type, String value) {
        if (value == null) {
            return null;
        }
        switch (type) {
            case "String":
            case "JSON":
                return value.toString();
            case "Integer":
                return Integer.valueOf(value.toString());
            case "Boolean":
                if ("1".equals(value)) {
                    return true;
                } else {
                    return Boolean.valueOf(value.toString());
                }
            case "DateTime":
                return value.toString();
            case "Double":
                return Double.valueOf(value.toString());
            case "Long":
                return Long.valueOf(value.toString());
            default:
                logger.error("未支持的类型：{}", type);
                return value;
        }
    }

    /**
     * Describes the columns of one table in a configured database for display. A pg_catalog query
     * supplies comments, formatted types and primary-key flags; an information_schema query
     * supplies names, underlying types, lengths and nullability, with id sorted first. The two are
     * merged by column name, missing lengths are filled in, and the result also carries the field
     * and column descriptors for display. Any failure becomes AppException with the error message.
     */
    @MethodService(name = "getSchema", description = "查询表结构")
    public Map<String, Object> getSchema(RecordSet rs, String dbConfigId, String database,
                                         String databaseSchemaName, String tableName) throws SQLException {
        if (StringUtils.isBlank(dbConfigId)) {
            throw new AppException("存储数据库配置ID不能为空");
        }
        List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config").search(Filter.equal("id", dbConfigId),
                Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(dbConfigMapList)) {
            throw new AppException("未找到相关数据库配置信息");
        }
        Connection conn = null;
        PreparedStatement statement = null;
        String sql = "";
        try {
            Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
            // The requested database and schema are put into the config map so
            // createTempConnection rewrites the URL to point at them.
            dbConfigMap.put("database", database);
            dbConfigMap.put("databaseSchemaName", databaseSchemaName);
            conn = createTempConnection(dbConfigMap);

            sql = " SELECT a.attname AS column_name,   " +
                    "   col_description(a.attrelid, a.attnum) AS column_comment,  " +
                            "   format_type(a.atttypid, a.atttypmod) AS data_type,   " +
                            "   a.attlen AS character_maximum_length,   " +
                            "   CASE WHEN a.attnotnull THEN 'NO' ELSE 'YES' END AS is_nullable,   " +
                            "   CASE WHEN i.indisprimary THEN 'PRI' END AS column_key   " +
                            "   FROM pg_catalog.pg_attribute a   " +
                            "   JOIN pg_catalog.pg_class c ON a.attrelid = c.oid   " +
                            "   JOIN pg_catalog.pg_namespace n ON c.relnamespace = n.oid   " +
                            "   LEFT JOIN pg_catalog.pg_index i ON a.attnum = ANY(i.indkey) AND a.attrelid = i.indrelid   " +
                            "   WHERE c.relkind = 'r'   " +
                            "   AND n.nspname = ?  " +
                            "   AND c.relname = ?";

            statement = conn.prepareStatement(sql);
            statement.setString(1, databaseSchemaName.toLowerCase());
            statement.setString(2, tableName);
            ResultSet resultSet = statement.executeQuery();
            List<Map<String, Object>> colWithCommentMapList = processResult(resultSet);
            Map<String, Map<String, Object>> colNameMap = new HashMap<>();
            for (Map<String, Object> colWithCommentMap : colWithCommentMapList) {
                String columnName = colWithCommentMap.get("column_name").toString();
                colNameMap.put(columnName, colWithCommentMap);
            }

            // ORDER BY c.column_name!='id' sorts the id column first, since false orders before
            // true, then the rest by schema, table and name.
            String sqlColumns = "SELECT " +
                    "    c.column_name, c.udt_name as data_type, c.character_maximum_length,c.is_nullable " +
                    " FROM information_schema.tables t " +
                    " JOIN " +
                    "    information_schema.columns c " +
                    "    ON t.table_schema = c.table_schema " +
                    "    AND t.table_name = c.table_name " +
                    " WHERE " +
                    "    t.table_catalog=? " +
                    "    AND t.table_schema =? " +
                    "    AND t.table_type = 'BASE TABLE' " +
                    "    and t.table_name=? " +
                    " ORDER BY " +
                    "    c.column_name!='id'," +
                    "    t.table_schema," +
                    "    t.table_name," +
                    "    c.column_name";

            // The first statement is closed before the variable is reused, so finally only has the
            // second to close.
            statement.close();
            statement = conn.prepareStatement(sqlColumns);
            statement.setString(1, database);
            statement.setString(2, databaseSchemaName);
            statement.setString(3, tableName);
            ResultSet resultSet2 = statement.executeQuery();
            List<Map<String, Object>> colList = processResult(resultSet2);
            String regex = "\\((\\d+)\\)";
            String regex2 = "\\((\\d+),\\d+\\)";
            Pattern pattern = Pattern.compile(regex);
            Pattern pattern2 = Pattern.compile(regex2);
            for (Map<String, Object> col : colList) {
                String columnName = col.get("column_name").toString();
                if (colNameMap.containsKey(columnName)) {
                    Map<String, Object> colWithCommentMap = colNameMap.get(columnName);
                    col.put("column_comment", colWithCommentMap.get("column_comment"));
                    col.put("column_key", colWithCommentMap.get("column_key"));
                    // 字段长度为空或为-1时，根据类型设置长度
                    if (col.get("character_maximum_length") != null && !col.get("character_maximum_length").toString().equals("-1")) {
                        continue;
                    }
                    // The checks run in sequence and the first hit ends the column's handling
                    // through continue: fixed widths for the listed types come first, and only
                    // then are digits parsed from the formatted type.
                    if (colWithCommentMap.get("data_type").toString().contains("timestamp(3)")) {
                        col.put("character_maximum_length", 29);
                        continue;
                    }
                    if (colWithCommentMap.get("data_type").toString().contains("timestamp")) {
                        col.put("character_maximum_length", 26);
                        continue;
                    }
                    if (col.get("data_type").equals("int2")) {
                        col.put("character_maximum_length", 6);
                        continue;
                    }
                    if (col.get("data_type").equals("int4")) {
                        col.put("character_maximum_length", 10);
                        continue;
                    }
                    if (col.get("data_type").equals("int8")) {
                        col.put("character_maximum_length", 19);
                        continue;
                    }
                    if (col.get("data_type").equals("float4")) {
                        col.put("character_maximum_length", 14);
                        continue;
                    }
                    if (col.get("data_type").equals("float8")) {
                        col.put("character_maximum_length", 17);
                        continue;
                    }
                    if (col.get("data_type").equals("date")) {
                        col.put("character_maximum_length", 10);
                        continue;
                    }
                    if (col.get("data_type").equals("time")) {
                        col.put("character_maximum_length", 15);
                        continue;
                    }
                    if (col.get("data_type").equals("time")) {
                        col.put("character_maximum_length", 15);
                        continue;
                    }
                    // Worked example: a formatted type of character varying(64) matches the first
                    // pattern and gives 64; numeric(10,2) does not, since the first pattern needs
                    // a closing parenthesis right after the digits, so the second pattern gives
                    // 10. These derived lengths are stored as strings while the fixed widths above
                    // are integers.
                    Matcher matcher = pattern.matcher(colWithCommentMap.get("data_type").toString());
                    if (matcher.find()) {
                        String number = matcher.group(1);
                        col.put("character_maximum_length", number);
                        continue;
                    }
                    Matcher matcher2 = pattern2.matcher(colWithCommentMap.get("data_type").toString());
                    if (matcher2.find()) {
                        String number = matcher2.group(1);
                        col.put("character_maximum_length", number);
                    }
                }
            }
            // data holds the merged column rows; fields and columns describe the six keys of those
            // rows for the caller's display.
            Map<String,Object> result = new HashMap<>();
            result.put("data",colList);
            result.put("fields",this.getSchemaFieldsMap());
            result.put("columns",this.getSchemaColumnsMap());
            logger.info("getSchema sql:" + sql);
            return result;
        } catch (Exception e) {
            logger.error("getSchema 异常sql:" + sql);
            throw new AppException("查询表结构失败，详情：" + e.getMessage(), e);
        } finally {
            if (!Objects.isNull(conn)) {
                conn.close();
            }
            if (!Objects.isNull(statement)) {
                statement.close();
            }
        }
    }

    /**
     * One display column descriptor per key of getColumns, in its insertion order, each marked
     * custom with a minimum width of 120.
     */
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
        String appName = "iiot_gaussdb_store";
        Map<String, Object> columnMap = getColumns();
        for (Map.Entry<String, Object> column : columnMap.entrySet()) {
            Map<String, Object> propertyMap = new HashMap<>();
            propertyMap.put("appName", appName);
            propertyMap.put("attrs", new HashMap<>());
            propertyMap.put("dataType", "String");
            propertyMap.put("display", true);
            propertyMap.put("displayName", column.getValue());
            propertyMap.put("id", String.format("%s.%s@Property",appName,column.getKey()));
            propertyMap.put("maxValue",240);
            propertyMap.put("metaType","Property");
            propertyMap.put("modelName","iiot_data_query");
            propertyMap.put("modelType","iiot_data_query");
            propertyMap.put("name",column.getKey());
            propertyMap.put("readonly",false);
            propertyMap.put("required",false);
            result.put(column.getKey(), propertyMap);
        }
        return result;
    }

    /**
     * A LinkedHashMap keeps these six keys in the order listed, which getSchemaColumnsMap passes
     * on.
     */
    private static Map<String, Object> getColumns() {
        Map<String, Object> columnMap = new LinkedHashMap<>();
        columnMap.put("column_name", "字段名称");
        columnMap.put("column_comment", "字段描述");
        columnMap.put("data_type", "字段类型");
        columnMap.put("character_maximum_length", "字段长度");
        columnMap.put("is_nullable", "是否可为空");
        columnMap.put("column_key", "是否主键");
        return columnMap;
    }

    /**
     * Lists table names in a schema of a configured database, optionally those containing keyWord.
     * A null or zero limit becomes 1000 and a null offset 0; names are gathered into a HashSet, so
     * duplicates vanish and order is not kept.
     */
    @MethodService(name = "searchTables", description = "查询数据库表信息列表")
    public List<Object> searchTables(RecordSet rs, String dbConfigId, String database,
                                     String databaseSchemaName, String keyWord, Integer limit, Integer offset) throws SQLException {
        if (StringUtils.isBlank(dbConfigId)) {
            throw new AppException("存储数据库配置ID不能为空");
        }
        List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config").search(Filter.equal("id", dbConfigId),
                Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(dbConfigMapList)) {
            throw new AppException("未找到相关数据库配置信息");
        }
        Connection conn = null;
        PreparedStatement statement = null;

        if (limit == null || limit == 0) {
            limit = 1000;
        }
        if (offset == null) {
            offset = 0;
        }

        try {
            Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
            dbConfigMap.put("database", database);
            conn = createTempConnection(dbConfigMap);

            String where = "";
            if (StringUtils.isNotBlank(keyWord)) {
                where = " AND tablename like ? ";
            }

            // With no keyword the %slimit slot collapses to ? limit, giving SELECT tablename FROM
            // pg_catalog.pg_tables WHERE schemaname = ? limit 1000 offset 0; the keyword fragment
            // ends with a space for the same reason.
            String sql = String.format("SELECT tablename FROM pg_catalog.pg_tables WHERE schemaname = ? %slimit %s offset %s",
                    where, limit, offset);
            statement = conn.prepareStatement(sql);
            statement.setString(1, databaseSchemaName.toLowerCase());
            if (StringUtils.isNotBlank(keyWord)) {
                statement.setString(2, "%" + keyWord + "%");
            }
            ResultSet resultSet = statement.executeQuery();
            List<Map<String, Object>> maps = processResult(resultSet);

            Set<Object> result = new HashSet<>();
            for (Map<String, Object> map : maps) {
                result.addAll(map.values());
            }
            return Arrays.asList(result.toArray());
        } catch (Exception e) {
            throw new AppException("查询数据库表信息列表失败，详情：" + e.getMessage(), e);
        } finally {
            if (!Objects.isNull(conn)) {
                conn.close();
            }
            if (!Objects.isNull(statement)) {
                statement.close();
            }
        }
    }


    /**
     * Lists database names from pg_database, optionally those containing keyWord, keeping the
     * query's order through a LinkedHashSet. The config map is used unchanged, so the connection
     * goes to the database in its URL.
     */
    @MethodService(name = "getDatabaseNames", description = "查询数据库名称列表")
    public List<Object> getDatabaseNames(RecordSet rs, String dbConfigId, String keyWord) throws SQLException {
        if (StringUtils.isBlank(dbConfigId)) {
            throw new AppException("存储数据库配置ID不能为空");
        }
        List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config").search(Filter.equal("id", dbConfigId),
                Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(dbConfigMapList)) {
            throw new AppException("未找到相关数据库配置信息");
        }
        Connection conn = null;
        PreparedStatement statement = null;
        try {
            Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
            conn = createTempConnection(dbConfigMap);
            Set<Object> result = new LinkedHashSet<>();
            String where = "";
            if (StringUtils.isNotBlank(keyWord)) {
                where = " WHERE datname like ?";
            }
            String sql = String.format("SELECT datname FROM pg_database %s", where);
            statement = conn.prepareStatement(sql);
            if (StringUtils.isNotBlank(keyWord)) {
                statement.setString(1, "%" + keyWord + "%");
            }
            ResultSet resultSet = statement.executeQuery();
            List<Map<String, Object>> maps = processResult(resultSet);
            for (Map<String, Object> map : maps) {
                result.addAll(map.values());
            }
            return Arrays.asList(result.toArray());
        } catch (Exception e) {
            throw new AppException("查询数据库表信息列表失败，详情：" + e.getMessage(), e);
        } finally {
            if (!Objects.isNull(conn)) {
                conn.close();
            }
            if (!Objects.isNull(statement)) {
                statement.close();
            }
        }
    }

    /**
     * Lists schema names of the given database, optionally filtered by substring and sorted by
     * name. removeDatabaseSchemaName tells createTempConnection to strip the currentSchema setting
     * from the URL; its presence alone counts, not its value. Every failure is reported as a
     * generic connection message with the cause attached.
     */
    @MethodService(name = "getGaussdbSchemas", description = "查询模型列表")
    public List<Object> getGaussdbSchemas(RecordSet rs, String dbConfigId, String dbName, String keyWord
                                               ) throws SQLException {
        if (StringUtils.isBlank(dbConfigId)) {
            throw new AppException("存储数据库配置ID不能为空");
        }
        if (StringUtils.isBlank(dbName)) {
            throw new AppException("数据库名不能为空");
        }
        List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config").search(Filter.equal("id", dbConfigId),
                Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(dbConfigMapList)) {
            throw new AppException("未找到相关数据库配置信息");
        }
        Connection conn = null;
        PreparedStatement statement = null;
        try {
            Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
            dbConfigMap.put("database",dbName);
            dbConfigMap.put("removeDatabaseSchemaName",true);
            conn = createTempConnection(dbConfigMap);
            Set<Object> result = new LinkedHashSet<>();
            String where = "";
            if (StringUtils.isNotBlank(keyWord)) {
                where = "where nspname like ?";
            }
            String sql = String.format("select  nspname from  pg_catalog.pg_namespace %s order by nspname ", where);
            statement = conn.prepareStatement(sql);
            if (StringUtils.isNotBlank(keyWord)) {
                statement.setString(1, "%" + keyWord + "%");
            }
            ResultSet resultSet = statement.executeQuery();
            List<Map<String, Object>> maps = processResult(resultSet);
            for (Map<String, Object> map : maps) {
                result.addAll(map.values());
            }
            return Arrays.asList(result.toArray());
        } catch (Exception e) {
            throw new AppException("系统暂时无法连接数据库，请联系管理员或稍后再试 ,可能原因如下：\n" +
                    "\n" +
                    "数据库正在维护或已关闭\n" +
                    "\n" +
                    "您的账号没有访问权限\n" +
                    "\n" +
                    "数据库配置限制了新连接 ",e);
        } finally {
            if (!Objects.isNull(conn)) {
                conn.close();
            }
            if (!Objects.isNull(statement)) {
                statement.close();
            }
        }
    }


    /**
     * Returns one page of raw rows from a table, with schema and table quoted by quoteIdentifier
     * and limit and offset written into the SQL; rows are keyed by column label.
     */
    @MethodService(name = "preview", description = "预览某表数据")
    public List<Map<String, Object>> preview(RecordSet rs, String dbConfigId, String database,
                                             String databaseSchemaName, String tableName, int limit, int offset) throws SQLException {
        if (StringUtils.isBlank(dbConfigId)) {
            throw new AppException("存储数据库配置ID不能为空");
        }
        // iiot_db_config
        List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config").search(Filter.equal("id", dbConfigId),
                Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(dbConfigMapList)) {
            throw new AppException("未找到相关数据库配置信息");
        }

        Connection conn = null;
        Statement statement = null;

        try {
            Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
            dbConfigMap.put("database", database);
            conn = createTempConnection(dbConfigMap);
            statement = conn.createStatement();
            String sql = String.format("select * from %s.%s limit %s offset %s", quoteIdentifier(databaseSchemaName), quoteIdentifier(tableName), limit, offset);
            ResultSet resultSet = statement.executeQuery(sql);
            return processResult(resultSet);
        } catch (Exception e) {
            throw new AppException("预览某表数据失败，详情：" + e.getMessage(), e);
        } finally {
            if (!Objects.isNull(conn)) {
                conn.close();
            }
            if (!Objects.isNull(statement)) {
                statement.close();
            }
        }
    }

    /**
     * Counts rows in a table; no row gives 0, otherwise the count column is cast to Long, which
     * expects the driver to return count(*) as a Long.
     */
    @MethodService(name = "previewCount", description = "预览某表数据总数")
    public Long previewCount(RecordSet rs, String dbConfigId, String database,
                             String databaseSchemaName, String tableName) throws SQLException {
        if (StringUtils.isBlank(dbConfigId)) {
            throw new AppException("存储数据库配置ID不能为空");
        }
        // iiot_db_config
        List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config").search(Filter.equal("id", dbConfigId),
                Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(dbConfigMapList)) {
            throw new AppException("未找到相关数据库配置信息");
        }

        Connection conn = null;
        Statement statement = null;
        try {
            Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
            dbConfigMap.put("database", database);
            conn = createTempConnection(dbConfigMap);
            statement = conn.createStatement();
            String sql = String.format("select count(*) `count` from %s.%s", quoteIdentifier(databaseSchemaName), quoteIdentifier(tableName));
            ResultSet resultSet = statement.executeQuery(sql);
            List<Map<String, Object>> resultMapList = processResult(resultSet);
            if (CollectionUtils.isEmpty(resultMapList)) {
                return 0l;
            }
            return (Long) resultMapList.get(0).get("count");
        } catch (Exception e) {
            throw new AppException("预览某表数据失败，详情：" + e.getMessage(), e);
        } finally {
            if (!Objects.isNull(conn)) {
                conn.close();
            }
            if (!Objects.isNull(statement)) {
                statement.close();
            }
        }
    }

    /**
     * Runs caller-written SQL against a configured database one page at a time. Semicolons are
     * removed, unqualified table names get the schema prefix through paddingDatabase, and the
     * statement is wrapped as a subquery with limit and offset. A null limit becomes 1000 and a
     * null offset 0; unlike searchTables, an explicit 0 limit is kept.
     */
    @MethodService(name = "customQuery", description = "自定义sql查询")
    public List<Map<String, Object>> customQuery(RecordSet rs, String dbConfigId, String database,
                                                 String databaseSchemaName, String sql, Integer limit, Integer offset) throws SQLException {
        if (StringUtils.isBlank(dbConfigId)) {
            throw new AppException("存储数据库配置ID不能为空");
        }
        // iiot_db_config
        List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config").search(Filter.equal("id", dbConfigId),
                Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(dbConfigMapList)) {
            throw new AppException("未找到相关数据库配置信息");
        }

        if (limit == null) {
            limit = 1000;
        }

        if (offset == null) {
            offset = 0;
        }

        Connection conn = null;
        Statement statement = null;

        try {
            // Every semicolon is removed wherever it appears, so a trailing one cannot break the
            // subquery wrapper built below.
            sql = sql.replaceAll(";", "");
            sql = paddingDatabase(sql, databaseSchemaName);
            Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
            dbConfigMap.put("database", database);
            dbConfigMap.put("databaseSchemaName", databaseSchemaName);
            conn = createTempConnection(dbConfigMap);
            statement = conn.createStatement();
            sql = String.format("SELECT * FROM (%s) temp limit %s offset %s", sql, limit, offset);
            ResultSet resultSet = statement.executeQuery(sql);
            return processResult(resultSet);
        } catch (Exception e) {
            throw new AppException("预览某表数据失败，详情：" + e.getMessage(), e);
        } finally {
            if (!Objects.isNull(conn)) {
                conn.close();
            }
            if (!Objects.isNull(statement)) {
                statement.close();
            }
        }
    }

    /**
     * Counts the rows the caller's SQL would return by preparing it the same way as customQuery
     * and wrapping it in select count(*); no row gives 0.
     */
    @MethodService(name = "customQueryCount", description = "自定义SQL查询数据总数")
    public Long customQueryCount(RecordSet rs, String dbConfigId, String database,
                                 String databaseSchemaName, String sql) throws SQLException {
        if (StringUtils.isBlank(dbConfigId)) {
            throw new AppException("存储数据库配置ID不能为空");
        }
        // iiot_db_config
        List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config").search(Filter.equal("id", dbConfigId),
                Collections.singletonList("*"), 1, 0, "");
        if (CollectionUtils.isEmpty(dbConfigMapList)) {
            throw new AppException("未找到相关数据库配置信息");
        }

        Connection conn = null;
        Statement statement = null;
        try {
            sql = sql.replaceAll(";", "");
            sql = paddingDatabase(sql, databaseSchemaName);
            Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
            dbConfigMap.put("database", database);
            dbConfigMap.put("databaseSchemaName", databaseSchemaName);
            conn = createTempConnection(dbConfigMap);
            statement = conn.createStatement();
            sql = String.format("select count(*) `count` from (%s) tempTb", sql);
            ResultSet resultSet = statement.executeQuery(sql);
            List<Map<String, Object>> resultMapList = processResult(resultSet);
            if (CollectionUtils.isEmpty(resultMapList)) {
                return 0l;
            }
            return (Long) resultMapList.get(0).get("count");
        } catch (Exception e) {
            throw new AppException("自定义SQL查询数据总数失败，详情：" + e.getMessage(), e);
        } finally {
            if (!Objects.isNull(conn)) {
                conn.close();
            }
            if (!Objects.isNull(statement)) {
                statement.close();
            }
        }
    }

    /**
     * Exports a custom query's result to an Excel file through the iiot_importexportexcel model.
     * It asks customQuery for 200001 rows: getting more than 200000 shows the result was cut, so a
     * notice is stored through redis_utils and the list trimmed to 200000. An empty result throws
     * AppException.
     */
    public void exportToExcel(RecordSet rs, String dbConfigId, String database,
                              String databaseSchemaName, String sql, String requestId) throws SQLException {
        Integer max_limit = 200000;
        List<Map<String, Object>> queryMapList = this.customQuery(rs, dbConfigId, database,
                databaseSchemaName, sql, max_limit + 1, 0);
        if (CollectionUtils.isEmpty(queryMapList)) {
            throw new AppException("未查询到相关数据");
        }
        if (queryMapList.size() > max_limit) {
            RecordSet redisRs = rs.getMeta().get("redis_utils");
            String key = String.format("iiot:tempmsg:exportToExcel:%s", requestId);
            String msg = "当前连接数据库类型，仅支持导出最新的20万条数据";
            // The notice is keyed by requestId so the caller can find the message for this
            // particular export.
            redisRs.call("setString", new Object[]{key, msg, 120L});
            queryMapList = queryMapList.stream().limit(max_limit).collect(Collectors.toList());
        }
        Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<>();
        exportDatas.put("结果", queryMapList);
        // The sheet is named 结果 and the file name is the current time in milliseconds plus .xlsx.
        rs.getMeta().get("iiot_importexportexcel").call("fileExport",
                new Object[]{exportDatas, System.currentTimeMillis() + ".xlsx"});
    }

    /**
     * 根据数据库配置创建临时Gaussdb连接
     */
    private Connection createTempConnection(Map<String, Object> dbConfigMap) {
        // Rewrites the config URL before connecting: a given schema is set through currentSchema,
        // replacing an existing value or appending the parameter; removeDatabaseSchemaName strips
        // the currentSchema setting; a different database replaces the /name segment, or is
        // appended when the URL names none. Failures become AppException.
        try {
            String username = MapUtils.getString(dbConfigMap, "username");
            String password = MapUtils.getString(dbConfigMap, "password");
            String connectUrl = null;
            String url = MapUtils.getString(dbConfigMap, "url");
            String database = MapUtils.getString(dbConfigMap, "database");
            String databaseSchemaName = MapUtils.getString(dbConfigMap, "databaseSchemaName");
            String schemaByUrl = DbUtils.getSchemaNameFromJDBCUrl(url);
            // 修改schemaName
            if (StringUtils.isNotBlank(databaseSchemaName)) {
                if (StringUtils.isBlank(schemaByUrl)) {
                    // Worked example: a URL ending in /db1 with schema s and database db2 first
                    // gains ?currentSchema=s, since it has no ? and then ends with one, and the
                    // database step below turns /db1 into /db2.
                    if (!url.contains("?")) {
                        url = url + "?";
                    }
                    // A URL that already carries parameters gets & so the new parameter is
                    // separated from the last one.
                    if (!(url.endsWith("&") || url.endsWith("?"))) {
                        url = url + "&";
                    }
                    url = url + "currentSchema=" + databaseSchemaName;
                } else {
                    String oldSchema = "currentSchema=" + schemaByUrl;
                    String newSchema = "currentSchema=" + databaseSchemaName;
                    url = url.replace(oldSchema, newSchema);
                }
            }
            if (dbConfigMap.containsKey("removeDatabaseSchemaName")) {
                String oldSchema = "currentSchema=" + schemaByUrl;
                String newSchema = "";
                // Only the text currentSchema=<value> is removed; the ? or & before it stays in
                // the URL.
                url = url.replace(oldSchema, newSchema);
            }

            String dbName = DbUtils.getDbNameFromJDBCUrl(url);
            if (StringUtils.isNotBlank(dbName)) {
                if (StringUtils.isNotBlank(database) && !database.equals(dbName)) {
                    // String.replace swaps every occurrence of /dbName in the URL for /database.
                    String oldDatabase = "/" + dbName;
                    String newDatabase = "/" + database;
                    url = url.replace(oldDatabase, newDatabase);
                }
                connectUrl = url;
            } else {
                connectUrl = StringUtils.isNotBlank(database) ? (url + "/" + database) : url;
            }
            // 加载Gauss驱动
            Class.forName("com.huawei.gaussdb.jdbc.Driver");
            // 创建 Properties 对象并设置用户名、密码和连接超时
            Properties properties = new Properties();
            properties.setProperty("user", username);
            properties.setProperty("password", password);
            properties.setProperty("connectTimeout", String.valueOf(5000));

            // 建立连接
            return DriverManager.getConnection(connectUrl, properties);
        } catch (Exception e) {
            throw new AppException("获取Gaussdb数据库连接失败：" + e);
        }
    }

    /**
     * Reads every remaining row through createRowMap; a null result set gives an empty list. Rows
     * are keyed by column label, so SQL aliases become the keys.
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
     * Applies an adjacent-value operation along time: each value is combined with the previous
     * value of the same entity and property by AdjacentUtils.getAdjacent and then becomes the
     * predecessor itself. Predecessors are seeded with the last value in the 30 days before
     * startTime, so the first row in range also has one when available. Null or blank values are
     * skipped without updating the predecessor; failures are logged and give an empty list.
     */
    private List<Map<String, Object>> getAdjacentResult(RecordSet rs, AdjacentType adjacentType, List<String> entityIds, List<String> customPropertyIds,
                                                        Long startTime, Long endTime) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            logger.error("getAdjacentResult参数rs异常，期望单一记录， ids:{}", rs.getIds());
            return new ArrayList<>();
        }
        try {
            String aggMode = rs.getStr("agg_mode");
            String dbName = rs.getStr("schema_name");
            String tableName = rs.getStr("table_name");
            String sql = getAdjacentSql(aggMode, dbName, tableName, entityIds, customPropertyIds, startTime, endTime);
            List<Object> params = new ArrayList<>();
            if (sql != null) {
                params.addAll(entityIds);
                if ("sequence".equals(aggMode)) {
                    params.addAll(customPropertyIds);
                }
            }
            List<Map<String, Object>> mapList = this.query(rs, sql, params);

            // Keys are entity_id + "_" + custom_property_id in both layouts, so seeds from last()
            // and rows from the query meet in one map.
            Map<String, Double> preCustomPropertyIdValue = new HashMap<>();
            // 获取一个月内距离开始时间最近的一个值
            Long beforeOneMonth = startTime - 30 * 24 * 3600 * 1000L;
            // The window start is startTime minus 30 * 24 * 3600 * 1000L: the int part 2,592,000
            // is widened by the long 1000L to 2,592,000,000, thirty days in milliseconds, which an
            // int product could not hold.
            List<Map<String, Object>> lastData = this.last(rs, entityIds, customPropertyIds, beforeOneMonth, startTime);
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

            if ("struct".equals(aggMode)) {
                List<Map<String, Object>> resultMapList = new ArrayList<>();
                for (Map<String, Object> map : mapList) {
                    String entityId = (String) map.get("entity_id");
                    // Struct rows keep their own time, converted to milliseconds, unlike the plain
                    // aggregates which stamp startTime.
                    Long timeByData = DateUtil.objToTimeMillis(map.get("time"));
                    for (Map.Entry<String, Object> mapEntry : map.entrySet()) {
                        String key = mapEntry.getKey();
                        if ("time".equals(key) || "entity_id".equals(key)) {
                            continue;
                        }
                        // Blank or null cells are skipped and leave the stored predecessor
                        // untouched, so the next reading pairs with the last real one.
                        if (mapEntry.getValue() == null || StringUtils.isBlank(mapEntry.getValue().toString())) {
                            continue;
                        }
                        Double currentValue = Double.parseDouble(mapEntry.getValue().toString());
                        String customPropertyId = entityId + "_" + key;
                        // A key with no seed and no earlier row in range passes null as the
                        // previous value.
                        Double value = AdjacentUtils.getAdjacent(adjacentType, preCustomPropertyIdValue.get(customPropertyId), currentValue);
                        // The raw current value, not the combined result, becomes the next
                        // predecessor.
                        preCustomPropertyIdValue.put(customPropertyId, currentValue);
                        Map<String, Object> resultMap = new HashMap<>();
                        resultMap.put("time", timeByData);
                        resultMap.put("entity_id", entityId);
                        resultMap.put("custom_property_id", key);
                        resultMap.put("value", value);
                        resultMapList.add(resultMap);
                    }
                }
                return resultMapList;
            } else {
                List<Map<String, Object>> resultMapList = new ArrayList<>();
                for (Map<String, Object> mapItem : mapList) {
                    if (mapItem.get("value") == null || StringUtils.isBlank(mapItem.get("value").toString())) {
                        continue;
                    }
                    String custom_property_id = mapItem.get("entity_id") + "_" + mapItem.get("custom_property_id");
                    Double currentValue = Double.parseDouble(mapItem.get("value").toString());
                    Double value = AdjacentUtils.getAdjacent(adjacentType, preCustomPropertyIdValue.get(custom_property_id), currentValue);
                    preCustomPropertyIdValue.put(custom_property_id, currentValue);
                    mapItem.put("value", value);
                    // Sequence rows are reused as output: value is replaced by the combined result
                    // and time converted to milliseconds.
                    mapItem.put("time", DateUtil.objToTimeMillis(mapItem.get("time")));
                    resultMapList.add(mapItem);
                }
                return resultMapList;
            }
        } catch (Exception e) {
            logger.error("iiot_gaussdb_store查询相邻值数据聚合异常, id:{},method:{},entityIds:{},customPropertyIds:{}, startTime:{}, endTime:{}",
                    rs.getIds(), adjacentType.getFunctionName(), entityIds, customPropertyIds, startTime, endTime, e);
            return new ArrayList<>();
        }
    }

    /**
     * Exposes the predecessor seed used by getAdjacentResult: a map from entity_id_property to the
     * last value in the 30 days before startTime, parsed as Double. Entries whose value is null
     * are skipped, and when last returns null the map is empty.
     */
    @MethodService(description = "获取指定时间、物实体下的属性的last值，只查最近一个月")
    public Map getInitLastData(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime) {
        Map<String, Double> preCustomPropertyIdValue = new HashMap<>();
        // 获取一个月内距离开始时间最近的一个值
        Long beforeOneMonth = startTime - 30 * 24 * 3600 * 1000L;
        List<Map<String, Object>> lastData = this.last(rs, entityIds, customPropertyIds, beforeOneMonth, startTime);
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


    /**
     * Selects the raw rows in [startTime, endTime) ordered by time, the order getAdjacentResult
     * needs to pair each value with its predecessor. Sequence mode binds entity ids then property
     * ids; struct mode selects each quoted property column and binds only entity ids. Empty id
     * lists give null.
     */
    private String getAdjacentSql(String aggMode, String dbName, String tableName, List<String> entityIds, List<String> customPropertyIds,
                                  Long startTime, Long endTime) {
        if (Objects.isNull(entityIds) || entityIds.isEmpty()) {
            logger.warn("getAdjacentSql实体ID列表不能为空");
            return null;
        }
        if (Objects.isNull(customPropertyIds) || customPropertyIds.isEmpty()) {
            logger.warn("getAdjacentSql属性ID列表不能为空");
            return null;
        }

        String sql = null;
        if ("sequence".equals(aggMode)) {
            sql = String.format("select time, entity_id, custom_property_id, value from %s.`%s` where entity_id in (%s) " +
                            "and custom_property_id in (%s) " +
                            "and time >= '%s'  and time < '%s' order by time ",
                    dbName, tableName, placeholders(entityIds.size()), placeholders(customPropertyIds.size()),
                    DateUtil.formatDateMilliSecond(startTime), DateUtil.formatDateMilliSecond(endTime));
        } else if ("struct".equals(aggMode)) {
            String customPropertyIdsStr = customPropertyIds.stream().map(GaussdbStore::quoteIdentifier).collect(Collectors.joining(","));
            sql = String.format("select time,entity_id,%s from %s.`%s` where entity_id in (%s) and time >= '%s' and time < '%s' order by time ",
                    customPropertyIdsStr, dbName, tableName, placeholders(entityIds.size()),
                    DateUtil.formatDateMilliSecond(startTime), DateUtil.formatDateMilliSecond(endTime));
        }
        return sql;
    }

    /**
     * Prefixes unqualified table references with the given schema. Each match of
     * TDStoreConstant.PATTERN_DATABASE_TABLE yields a keyword in group 1, an optional database in
     * group 2 and a table in group 3; when group 2 is blank the match becomes keyword, space,
     * schema, dot and table, otherwise it is kept as matched. appendReplacement and appendTail
     * copy the text between matches unchanged.
     */
    private String paddingDatabase(String sql, String database) {
        StringBuffer modifiedSql = new StringBuffer();
        Matcher matcher = TDStoreConstant.PATTERN_DATABASE_TABLE.matcher(sql);
        while (matcher.find()) {
            String keyword = matcher.group(1);
            String dbName = matcher.group(2);
            String tableName = matcher.group(3);
            String replacement;
            // Worked example: a match with keyword FROM, no database and table orders becomes FROM
            // s.orders for schema s.
            if (StringUtils.isBlank(dbName)) {
                // 未包含databaseName
                replacement = keyword + " " + database + "." + tableName;
            } else {
                replacement = matcher.group(0);
            }
            matcher.appendReplacement(modifiedSql, replacement);
        }
        matcher.appendTail(modifiedSql);
        return modifiedSql.toString();
    }
}
