/*
 * Runs table schema changes and record reads and writes against a relational database over plain
 * JDBC, using connection settings fetched through the RecordSet's meta registry. Every public
 * method opens its own connection through getConnection and closes it with try-with-resources, so
 * calls share no connection or transaction state. Schema and write methods build backtick-quoted
 * CREATE, ALTER, INSERT and UPDATE text, mapping logical type names to SQL types through
 * getColumnType. Reads go from searchData or countData to checkFilterColumns, which checks fields
 * and ORDER BY items against the table's columns, then to SQL built from the Filter, then to
 * query, which turns each row into a column-name map. SQL failures are logged and rethrown as
 * AppException.
 */
package com.lanrilor.iiot.apps.gaussdbstore.model;

import com.lanrilor.iiot.apps.gaussdbstore.common.KeyLogUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.IdGenerator;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class has no instance state besides the static logger; each call gets the RecordSet it works
 * on, and updateData and deleteData take their row ids from that RecordSet.
 */
@Model(name = "iiot_gaussdb_jdbc_model", type = Model.ModelType.Data, displayName = "Gaussdb JDBC操作模型")
public class GaussdbJdbcModel extends BaseModel<GaussdbJdbcModel> {

    private final static Logger LOGGER = LoggerFactory.getLogger(GaussdbJdbcModel.class);

    /**
     * Reads url, username and password from the map returned by calling getIiotDatasource on the
     * iiot_base_db_datasource model, with missing keys read as empty strings; returns null instead
     * of throwing when the URL check fails.
     */
    private Connection getConnection(RecordSet rs) {
        Map<String, Object> dbcpProperty = (Map<String, Object>) rs.getMeta().get("iiot_base_db_datasource").call("getIiotDatasource");
        String url = MapUtils.getString(dbcpProperty, "url", "");
        // The check is a case-insensitive substring test on the whole URL, so any URL containing
        // "gaussdb" anywhere passes.
        if (!url.toLowerCase().contains("gaussdb")) {
            LOGGER.error("当前数据库非【GaussDB】数据库");
            return null;
        }
        String username = MapUtils.getString(dbcpProperty, "username", "");
        String password = MapUtils.getString(dbcpProperty, "password", "");
        try {
            // Loading the driver class registers it with DriverManager before the connect call; a
            // missing driver or a failed connect is logged locally and through the iiot_log_loki
            // model, then wrapped in AppException.
            Class.forName("com.huawei.gaussdb.jdbc.Driver");
            return DriverManager.getConnection(url, username, password);
        } catch (Exception ex) {
            LOGGER.error("=====================================获取GaussDB连接失败=======================================");
            LOGGER.error("GaussDB存储服务-->连接异常，请检测配置【{}】，异常信息：", url, ex);
            KeyLogUtils.error(rs.getMeta().get("iiot_log_loki"), "存储服务-->iiot_gaussdb_data_model连接异常，请检测配置【" + url + "】，异常信息：" + ex);
            throw new AppException(ex);
        }
    }

    /**
     * 创建表
     *
     * @param rs
     * @param tableName 表名
     * @param columns   列
     * @return java.lang.Boolean
     * @throws SQLException
     */
    public boolean createTable(RecordSet rs, String tableName, Map<String, Map<String, Object>> columns) throws SQLException {
        // The connection and the statement are closed in reverse order when the block exits, on
        // success or failure.
        try (Connection conn = getConnection(rs)) {
            try (Statement statement = conn.createStatement()) {
                StringBuilder sb = new StringBuilder();
                sb.append("CREATE TABLE IF NOT EXISTS ");
                // 处理关键字问题
                sb.append("`").append(tableName).append("`");
                sb.append(" (");
                // Every table gets an id VARCHAR(255) primary key, which is the key that
                // createData, updateData and deleteData use in their WHERE and INSERT clauses.
                sb.append("id VARCHAR(255) PRIMARY KEY,");
                for (Map.Entry<String, Map<String, Object>> columnItem : columns.entrySet()) {
                    String columnName = columnItem.getKey();
                    Map<String, Object> columnInfo = columnItem.getValue();
                    String type = getColumnType(columnInfo);
                    // 处理关键字问题
                    sb.append("`").append(columnName).append("` ").append(type).append(",");
                }
                // Each column definition, the id one included, ends in a comma, so cutting one
                // char drops the last comma; for columns {temp: Double} the text is CREATE TABLE
                // IF NOT EXISTS `t` (id VARCHAR(255) PRIMARY KEY,`temp` DOUBLE PRECISION).
                sb.setLength(sb.length() - 1);
                sb.append(")");
                // Because of IF NOT EXISTS, an existing table is left as it is and the method
                // still returns true; adding columns to an existing table goes through
                // updateTable.
                statement.executeUpdate(sb.toString());
                LOGGER.info("GaussDB存储服务--->createTable成功，tableName: " + tableName);
                return true;
            }
        } catch (SQLException e) {
            LOGGER.error("GaussDB存储服务--->createTable失败：tableName: {}, columns: {}", tableName, columns, e);
            throw new AppException("GaussDB存储服务--->createTable失败：tableName: {}, columns: {}", tableName, columns);
        }
    }

    /**
     * 删除表
     *
     * @param rs
     * @param tableName 表名
     */
    public void dropTable(RecordSet rs, String tableName) {
        // 处理关键字问题
        String dropTabSQL = String.format("DROP TABLE IF EXISTS `%s`", tableName);
        try (Connection conn = getConnection(rs)) {
            try (PreparedStatement statement = conn.prepareStatement(dropTabSQL)) {
                statement.executeUpdate();
                LOGGER.info("GaussDB存储服务--->dropTable成功，tableName: {}", tableName);
            }
        } catch (Exception e) {
            // This catch takes any Exception, so a connection failure is wrapped a second time in
            // a new AppException.
            LOGGER.error("GaussDB存储服务--->dropTable失败，tableName: {}", tableName, e);
            throw new AppException("GaussDB存储服务--->dropTable失败，tableName: {}", tableName);
        }
    }

    /**
     * 更新表
     *
     * @param rs
     * @param tableName 表名
     * @param columns   列
     * @return java.lang.Boolean
     * @throws SQLException
     */
    public boolean updateTable(RecordSet rs, String tableName, Map<String, Map<String, Object>> columns) throws SQLException {
        // Null or empty columns return false without opening a connection.
        if (MapUtils.isEmpty(columns)) {
            return false;
        }
        try (Connection conn = getConnection(rs)) {
            try (Statement statement = conn.createStatement()) {
                DatabaseMetaData metaData = conn.getMetaData();
                // The JDBC metadata lookup treats tableName as a name pattern and gives every
                // column of the matching tables; names are compared case-sensitively below.
                ResultSet resultSet = metaData.getColumns(conn.getCatalog(), null, tableName, null);
                Set<String> existingColumns = new HashSet<>();
                while (resultSet.next()) {
                    String columnName = resultSet.getString("COLUMN_NAME");
                    existingColumns.add(columnName);
                }
                StringBuilder sb = new StringBuilder();
                sb.append("ALTER TABLE ");
                // 处理关键字问题
                sb.append("`").append(tableName).append("`");
                boolean needUpdata = false;
                for (Map.Entry<String, Map<String, Object>> entry : columns.entrySet()) {
                    String columnName = entry.getKey();
                    Map<String, Object> columnInfo = entry.getValue();
                    String type = getColumnType(columnInfo);
                    // 列名不存在，执行新增列操作
                    if (!existingColumns.contains(columnName)) {
                        sb.append(" ADD COLUMN ");
                        // 处理关键字问题
                        sb.append("`").append(columnName).append("` ").append(type).append(",");
                        needUpdata = true;
                    }
                }
                if (!needUpdata) {
                    LOGGER.info("GaussDB存储服务--->updateTable表结构未变更");
                    return false;
                }
                // All additions go into one ALTER statement; with existing {id, a} and columns {a:
                // String, b: Integer} the text is ALTER TABLE `t` ADD COLUMN `b` INT once the
                // trailing comma is cut.
                sb.setLength(sb.length() - 1);
                statement.executeUpdate(sb.toString());
                LOGGER.info("GaussDB存储服务--->updateTable成功，tableName: {}", tableName);
                return true;
            }
        } catch (SQLException e) {
            LOGGER.error("GaussDB存储服务--->updateTable失败，tableName: {}, columns: {}", tableName, columns, e);
            throw new AppException("GaussDB存储服务--->updateTable失败，tableName: {}, columns: {}", tableName, columns);
        }
    }

    /**
     * 删除列
     *
     * @param rs
     * @param tableName 表名
     * @param columns   列
     * @return java.lang.Boolean
     * @throws SQLException
     */
    public boolean dropColumns(RecordSet rs, String tableName, List<String> columns) throws SQLException {
        // Null or empty columns return false without touching the database.
        if (CollectionUtils.isEmpty(columns)) {
            return false;
        }
        try (Connection conn = getConnection(rs)) {
            try (Statement statement = conn.createStatement()) {
                DatabaseMetaData metaData = conn.getMetaData();
                ResultSet resultSet = metaData.getColumns(conn.getCatalog(), null, tableName, null);
                Set<String> existingColumns = new HashSet<>();
                while (resultSet.next()) {
                    String columnName = resultSet.getString("COLUMN_NAME");
                    existingColumns.add(columnName);
                }
                StringBuilder sb = new StringBuilder();
                sb.append("ALTER TABLE ");
                // 处理关键字问题
                sb.append("`").append(tableName).append("`");
                boolean needUpdata = false;
                for (String column : columns) {
                    // 列名存在，执行删除操作
                    if (existingColumns.contains(column)) {
                        sb.append(" DROP COLUMN ").append("`").append(column).append("`,");
                        needUpdata = true;
                    }
                }
                if (!needUpdata) {
                    LOGGER.info("GaussDB存储服务--->dropColumns表结构未变更");
                    return false;
                }
                // Drops are joined in one statement, e.g. ALTER TABLE `t` DROP COLUMN `a`, DROP
                // COLUMN `b` for two existing columns.
                sb.setLength(sb.length() - 1);
                statement.executeUpdate(sb.toString());
                LOGGER.info("GaussDB存储服务--->dropColumns成功，tableName: {}", tableName);
                return true;
            }
        } catch (SQLException e) {
            LOGGER.error("GaussDB存储服务--->dropColumns失败，tableName: {}, columns: {}", tableName, columns, e);
            throw new AppException("GaussDB存储服务--->dropColumns失败，tableName: {}, columns: {}", tableName, columns);
        }
    }

    /**
     * 新增记录
     *
     * @param rs
     * @param tableName 表名
     * @param valueList 值
     * @return com.lanrilor.snest.engine.data.RecordSet
     */
    @MethodService(description = "createData")
    public RecordSet createData(RecordSet rs, String tableName, List<Map<String, Object>> valueList) {
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO ");
        // 处理关键字问题
        sb.append("`").append(tableName).append("`");
        sb.append(" (");
        List<String> columnList = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        // Records without an id get one from IdGenerator, written back into the caller's map, so
        // every record supplies the id column and its id appears in the returned set.
        for (Map<String, Object> valueItem : valueList) {
            if (valueItem.get("id") == null) {
                valueItem.put("id", IdGenerator.nextId());
            }
            ids.add(valueItem.get("id").toString());
            for (String columnName : valueItem.keySet()) {
                // The column list is the union of all records' keys in first-seen order, so
                // records may have different key sets.
                if (columnList.indexOf(columnName) < 0) {
                    columnList.add(columnName);
                }
            }
        }
        for (String columnName : columnList) {
            // 处理关键字问题
            sb.append("`").append(columnName).append("`,");
        }
        sb.setLength(sb.length() - 1);
        sb.append(") VALUES ");
        sb.append("(?");
        // One placeholder per collected column; for columns [id, a, b] this gives VALUES (?,?,?).
        for (int i = 1; i < columnList.size(); i++) {
            sb.append(",?");
        }
        sb.append(")");
        // 非事务批量插入
        try (Connection conn = getConnection(rs);
             PreparedStatement statement = conn.prepareStatement(sb.toString())) {
            for (Map<String, Object> record : valueList) {
                int parameterIndex = 1;
                for (String columnName : columnList) {
                    // A record lacking one of the collected columns binds null for it; records
                    // {id:1, a:5} and {id:2, b:7} become rows (1, 5, null) and (2, null, 7) if
                    // their keys iterate in that order.
                    Object value = record.get(columnName);
                    statement.setObject(parameterIndex, value);
                    parameterIndex++;
                }
                statement.addBatch();
            }
            // The whole batch is sent in one call on an auto-commit connection, so rows that
            // succeed before a failing one may already be stored.
            statement.executeBatch();
            // The result is rs.browse over the ids in input order, generated ones included.
            return rs.browse(ids);
        } catch (Exception e) {
            LOGGER.error("GaussDB存储服务--->createData失败，tableName: {}, valueList: {}", tableName, valueList, e);
            throw new AppException("GaussDB存储服务--->createData失败，tableName: {}, valueList: {}", tableName, valueList);
        }
    }

    /**
     * 更新记录
     *
     * @param rs
     * @param tableName 表名
     * @param values    值
     */
    @MethodService(description = "updateData")
    public void updateData(RecordSet rs, String tableName, Map<String, Object> values) {
        // An empty SET clause would be invalid SQL, so null or empty values are rejected before
        // any SQL is built.
        if (MapUtils.isEmpty(values)) {
            throw new AppException("参数values不能为空");
        }
        String[] ids = rs.getIds();
        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE ");
        // 处理关键字问题
        sb.append("`").append(tableName).append("`");
        sb.append(" SET ");
        for (String columnName : values.keySet()) {
            // 处理关键字问题
            sb.append("`").append(columnName).append("`").append(" = ?, ");
        }
        // Cuts the trailing ", " left by the last SET item, two chars.
        sb.setLength(sb.length() - 2);
        // 每个id一个占位符，无id时保留一个空值占位符
        sb.append(" WHERE id in (");
        for (int i = 0; i < Math.max(ids.length, 1); i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        sb.append(")");
        try (Connection conn = getConnection(rs);
             PreparedStatement statement = conn.prepareStatement(sb.toString())) {
            int index = 1;
            // Placeholders follow values.keySet() order and binding follows values.values() order;
            // an unmodified Map iterates both in the same order, which keeps each value on its own
            // column.
            for (Object value : values.values()) {
                statement.setObject(index++, value);
            }
            if (ids.length == 0) {
                // With no ids the single placeholder gets an empty string, so only rows whose id
                // is '' could match; e.g. values {a:1, b:2} with ids [x, y] gives SET `a` = ?, `b`
                // = ? WHERE id in (?,?) bound as 1, 2, x, y.
                statement.setObject(index, "");
            }
            for (String id : ids) {
                statement.setObject(index++, id);
            }
            int result = statement.executeUpdate();
            LOGGER.info("GaussDB存储服务--->updateData成功更新【{}】条数据", result);
        } catch (SQLException e) {
            LOGGER.error("GaussDB存储服务--->updateData失败，ids: {}, tableName: {}, valueList: {}", ids, tableName, values, e);
            throw new AppException("GaussDB存储服务--->updateData失败，ids: {}, tableName: {}, valueList: {}", ids, tableName, values);
        }
    }

    /**
     * 搜索表数据
     *
     * @param rs
     * @param tableName   表名
     * @param filter      过滤条件
     * @param properties  指定返回字段
     * @param limit       页面大小
     * @param offset      开始行
     * @param order       排序
     * @return java.util.List<java.util.Map<java.lang.String,java.lang.Object>>
     */
    @MethodService(description = "searchData")
    public List<Map<String, Object>> searchData(RecordSet rs, String tableName,
                                                Filter filter, List<String> properties,
                                                Integer limit, Integer offset, String order) {
        // Filter fields and ORDER BY items are checked against the table's real columns before the
        // SQL text is built; this check opens its own connection, separate from the one query
        // uses.
        checkFilterColumns(rs, tableName, filter, order);
        String sql = getSqlFromFilter(tableName, filter, properties, limit, offset, order);
        return query(rs, sql);
    }

    /**
     * 搜索表数据数量
     *
     * @param rs
     * @param tableName   表名
     * @param filter      过滤条件
     * @return long
     */
    @MethodService(description = "countData")
    public long countData(RecordSet rs, String tableName, Filter filter) {
        // No order is passed, so only filter fields are checked.
        checkFilterColumns(rs, tableName, filter, null);
        String sql = getCountSqlFromFilter(tableName, filter);
        List<Map<String, Object>> resultList = query(rs, sql);
        if (CollectionUtils.isNotEmpty(resultList)) {
            Map<String, Object> result = resultList.get(0);
            // The key "count" matches the alias set in getCountSqlFromFilter; the value is read as
            // text and parsed, and a missing value counts as 0.
            return Long.parseLong(MapUtils.getString(result, "count", "0"));
        }
        return 0L;
    }

    /**
     * 删除记录
     *
     * @param rs
     * @param tableName 表名
     */
    @MethodService(description = "deleteData")
    public void deleteData(RecordSet rs, String tableName) {
        String[] ids = rs.getIds();
        // An empty id set returns without connecting, since IN () would not be valid SQL.
        if (ids.length == 0) {
            LOGGER.info("GaussDB存储服务--->deleteData成功删除【{}】条数据", 0);
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("DELETE FROM ");
        sb.append(tableName);
        sb.append(" WHERE id IN (");
        // Builds one placeholder per id, e.g. three ids give WHERE id IN (?,?,?).
        for (int i = 0; i < ids.length; i++) {
            sb.append("?");
            if (i != ids.length - 1) {
                sb.append(",");
            }
        }
        sb.append(")");
        try (Connection conn = getConnection(rs);
             PreparedStatement statement = conn.prepareStatement(sb.toString())) {
            int index = 1;
            for (String id : ids) {
                statement.setObject(index, id);
                index++;
            }
            int result = statement.executeUpdate();
            LOGGER.info("GaussDB存储服务--->deleteData成功删除【{}】条数据", result);
        } catch (SQLException e) {
            LOGGER.error("GaussDB存储服务--->deleteData失败，ids: {}, tableName: {}", ids, tableName, e);
            throw new AppException("GaussDB存储服务--->deleteData失败，ids: {}, tableName: {}", ids, tableName);
        }
    }

    /**
     * 获取列类型
     *
     * @param columnInfo
     * @return java.lang.String
     */
    private String getColumnType(Map<String, Object> columnInfo) {
        // The logical type is read through toString; String and JSON both map to VARCHAR(255), and
        // an unknown type is logged and returns null.
        String type = columnInfo.get("type").toString();
        String columnType = null;
        switch (type) {
            case "String":
            case "JSON":
                columnType = "VARCHAR(255)";
                break;
            case "Integer":
                columnType = "INT";
                break;
            case "Long":
                columnType = "BIGINT";
                break;
            case "Double":
                columnType = "DOUBLE PRECISION";
                break;
            case "Boolean":
                columnType = "BOOLEAN";
                break;
            case "DateTime":
                columnType = "TIMESTAMP(3)";
                break;
            default:
                LOGGER.error("暂未支持的数据类型：{}", type);
                columnType = null;
        }
        return columnType;
    }

    /**
     * 从Filter中获取读SQL
     *
     * @param tableName    表名
     * @param props        过滤条件
     * @param properties   指定返回字段
     * @param pageSize     页面大小
     * @param startPage    开始行
     * @param orderBy      排序
     * @return java.lang.String
     */
    private String getSqlFromFilter(String tableName, Filter props, List<String> properties, Integer pageSize, Integer startPage, String orderBy) {
        // startPage is used as the row OFFSET, not a page number; e.g. limit 10, offset 20, order
        // "ts DESC" gives SELECT * FROM t WHERE 1 = 1  ORDER BY ts DESC LIMIT 10 OFFSET 20.
        String whereSql = getWhereSqlFromFilter(props);
        if (StringUtils.isBlank(orderBy)) {
            return String.format("SELECT * FROM %s %s LIMIT %s OFFSET %s ", tableName, whereSql, pageSize, startPage);
        }
        return String.format("SELECT * FROM %s %s ORDER BY %s LIMIT %s OFFSET %s", tableName, whereSql, orderBy, pageSize, startPage);
    }

    /**
     * 从Filter中获取数量SQL
     *
     * @param tableName    表名
     * @param props        过滤条件
     * @return java.lang.String
     */
    private String getCountSqlFromFilter(String tableName, Filter props) {
        String whereSql = getWhereSqlFromFilter(props);
        // The count alias is the key that countData reads from the first result row.
        return String.format("SELECT count(*) AS count FROM %s %s ", tableName, whereSql);
    }

    /**
     * 从Filter中获取Where SQL
     *
     * @param props        过滤条件
     * @return java.lang.String
     */
    private String getWhereSqlFromFilter(Filter props) {
        // Starting with a condition that is always true lets every clause be appended with a
        // leading AND; a null or empty filter matches all rows.
        StringBuilder whereSql = new StringBuilder("WHERE 1 = 1 ");
        if (!Objects.isNull(props)) {
            for (Object filterOp : props) {
                // Only FilterOp items make conditions, and all of them are joined with AND.
                if (!(filterOp instanceof Filter.FilterOp)) {
                    continue;
                }
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                String field = child.getField().toString();
                Object value = child.getValue();
                String op = child.getOp();
                switch (op) {
                    case "=":
                    case "!=":
                    case ">":
                    case "<":
                    case ">=":
                    case "<=":
                        if (value instanceof String) {
                            // String values are single-quoted with inner quotes doubled, so field
                            // name, op = and value O'Brien give AND name = 'O''Brien'.
                            whereSql.append(String.format("AND %s %s '%s' ", field, op, escapeSqlString(value)));
                        } else {
                            // Other values go through toSqlLiteral, so 5 with op > gives AND a > 5
                            // and a Boolean is written bare.
                            whereSql.append(String.format("AND %s %s %s ", field, op, toSqlLiteral(value)));
                        }
                        break;
                    case "in":
                        // The value is cast to a list, and each element is quoted as a string
                        // literal, so [a, b] gives AND f IN ('a','b') even for numeric columns.
                        List<String> valueList = (List<String>) value;
                        String ps = valueList.stream()
                                .map(p -> String.format("'%s'", escapeSqlString(p)))
                                .collect(Collectors.joining(","));
                        whereSql.append(String.format("AND %s IN (%s) ", field, ps));
                        break;
                    case "like":
                        // Every % in the value is removed before it is wrapped in %...%, so the
                        // match is always a contains test; ab%c gives AND f LIKE '%abc%' (%% in
                        // the format outputs one literal %).
                        String valueStr = escapeSqlString(value.toString().replace("%", ""));
                        whereSql.append(String.format("AND %s LIKE '%%%s%%' ", field, valueStr));
                        break;
                    default:
                        // Any other operator stops the whole query with a UserException.
                        throw new UserException(String.format("暂不支持的逻辑符号: %s", op));
                }
            }
        }
        return whereSql.toString();
    }

    /**
     * 转义SQL字符串字面量中的单引号
     *
     * @param value 值
     * @return java.lang.String
     */
    private static String escapeSqlString(Object value) {
        // String.valueOf makes null the text "null" instead of throwing.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * 非字符串值转为SQL字面量，数值与布尔值原样输出，其余按字符串处理
     *
     * @param value 值
     * @return java.lang.String
     */
    private static String toSqlLiteral(Object value) {
        // Numbers, booleans and null are written bare; any other object, such as a date, is
        // written as its quoted and escaped string form.
        if (value == null || value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        return String.format("'%s'", escapeSqlString(value));
    }

    /**
     * 校验过滤字段与排序字段均为表中已有列
     *
     * @param rs
     * @param tableName 表名
     * @param filter    过滤条件
     * @param order     排序
     */
    private void checkFilterColumns(RecordSet rs, String tableName, Filter filter, String order) {
        Set<String> existingColumns = new HashSet<>();
        try (Connection conn = getConnection(rs);
             ResultSet resultSet = conn.getMetaData().getColumns(conn.getCatalog(), null, tableName, null)) {
            while (resultSet.next()) {
                // Column names are lowercased here, and checkColumn lowercases its input, so field
                // checks ignore case.
                existingColumns.add(resultSet.getString("COLUMN_NAME").toLowerCase());
            }
        } catch (SQLException e) {
            LOGGER.error("GaussDB存储服务--->获取列信息失败，tableName: {}", tableName, e);
            throw new AppException("GaussDB存储服务--->获取列信息失败，tableName: {}", tableName);
        }
        if (!Objects.isNull(filter)) {
            for (Object filterOp : filter) {
                if (filterOp instanceof Filter.FilterOp) {
                    checkColumn(existingColumns, ((Filter.FilterOp) filterOp).getField().toString());
                }
            }
        }
        if (StringUtils.isNotBlank(order)) {
            // Each comma-separated item must be a column alone or a column followed by ASC or DESC
            // in any case; "ts desc, id" passes when both columns exist, while "ts desc nulls" has
            // three parts and is rejected.
            for (String item : order.split(",")) {
                String[] parts = item.trim().split("\\s+");
                if (parts.length > 2 || (parts.length == 2
                        && !"ASC".equalsIgnoreCase(parts[1]) && !"DESC".equalsIgnoreCase(parts[1]))) {
                    throw new UserException(String.format("暂不支持的排序: %s", order));
                }
                checkColumn(existingColumns, parts[0]);
            }
        }
    }

    /**
     * Throws UserException for any name not in the lowercased set, so one unknown field stops the
     * whole search or count.
     */
    private void checkColumn(Set<String> existingColumns, String column) {
        if (!existingColumns.contains(column.toLowerCase())) {
            throw new UserException(String.format("字段不存在: %s", column));
        }
    }

        /**
         * 执行查询SQL
         *
         * @param rs
         * @param sql
         * @return java.util.List<java.util.Map<java.lang.String,java.lang.Object>>
         */
        public List<Map<String, Object>> query(RecordSet rs, String sql) {
            // Runs the given SQL text as it is, with no bound parameters, and returns one HashMap
            // per row keyed by the result column names, so column order is not kept.
            List<Map<String, Object>> resultList = new ArrayList<>();
            try (Connection conn = getConnection(rs);
                 PreparedStatement statement = conn.prepareStatement(sql)) {
                ResultSet resultSet = statement.executeQuery();
                // Column names are taken once from the result metadata and reused for every row.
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
                return resultList;
            } catch (SQLException e) {
                LOGGER.error("GaussDB存储服务--->query失败，SQL: {}", sql, e);
                throw new AppException("GaussDB存储服务--->query失败，SQL: {}", sql);
            }
        }

}
