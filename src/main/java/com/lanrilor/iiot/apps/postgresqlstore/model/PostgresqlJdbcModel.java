/*
 * Runs schema changes and row reads and writes against a PostgreSQL database whose URL and
 * credentials come from the datasource model in the RecordSet's metadata. Every operation opens
 * its own connection through getConnection and closes it with try-with-resources, so no connection
 * or transaction is shared between calls. Schema methods build CREATE, ALTER and DROP statements
 * from column maps, using getColumnType for SQL types and quoteIdentifier for names. Data methods
 * insert in one batch, update and delete by the RecordSet's ids, and search or count by turning a
 * Filter into a WHERE clause that query then executes, returning rows as column-name maps.
 */
package com.lanrilor.iiot.apps.postgresqlstore.model;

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

@Model(name = "iiot_postgresql_jdbc_model", type = Model.ModelType.Data, displayName = "postgresql JDBC操作模型")
public class PostgresqlJdbcModel extends BaseModel<PostgresqlJdbcModel> {
    private static final Logger LOGGER = LoggerFactory.getLogger(PostgresqlJdbcModel.class);

    private Connection getConnection(RecordSet rs) {
        Map<String, Object> dbcpProperty = (Map<String, Object>) rs.getMeta().get("iiot_base_db_datasource").call("getIiotDatasource");
        String url = MapUtils.getString(dbcpProperty, "url", "");
        // Lowercasing first lets a URL written as "jdbc:PostgreSQL:..." pass the check as well.
        if (!url.toLowerCase().contains("postgresql")) {
            LOGGER.error("当前数据库非【PostgreSQL】数据库");
            return null;
        }

        String username = MapUtils.getString(dbcpProperty, "username", "");
        String password = MapUtils.getString(dbcpProperty, "password", "");

        try {
            // Loads the PostgreSQL driver class by name before DriverManager looks up a driver for
            // the URL.
            Class.forName("org.postgresql.Driver");
            return DriverManager.getConnection(url, username, password);
        } catch (Exception ex) {
            LOGGER.error("=====================================获取PostgreSQL连接失败=======================================");
            LOGGER.error("postgresql存储服务-->连接异常，请检测配置【{}】，异常信息：", url, ex);
            // The failure is also sent through KeyLogUtils to the iiot_log_loki model, so it shows
            // up outside this service's own log.
            KeyLogUtils.error(rs.getMeta().get("iiot_log_loki"), "存储服务-->iiot_postgresql_data_model连接异常，请检测配置【" + url + "】，异常信息：" + ex);
            throw new AppException(ex);
        }
    }

    /**
     * 获取字段类型对应的数据库类型，暂不支持数组
     */
    private String getColumnType(Map<String, Object> columnInfo) {
        // Each column map must carry a "type" entry; a missing one throws NullPointerException
        // here, before any SQL is built.
        String type = columnInfo.get("type").toString();
        String columnType = null;
        // JSON is stored as plain VARCHAR(255) like String, and DateTime as TIMESTAMP(3), which
        // keeps millisecond precision. Unknown type names are logged and give null.
        switch (type) {
            case "String":
            case "JSON":
                columnType = "VARCHAR(255)";
                break;
            case "Integer":
                /**
                 * PostgreSQL中INT的长度为4个字节
                 * parameters can range from -2147483648 to 2147483647.
                 */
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
                return null;
        }
        return columnType;
    }

    /**
     * Builds one CREATE TABLE IF NOT EXISTS with a fixed id primary key followed by the given
     * columns in map order. For example, table "t" with {temp: Double} gives CREATE TABLE IF NOT
     * EXISTS "t" (id VARCHAR(255) PRIMARY KEY,"temp" DOUBLE PRECISION). An existing table is left
     * as it is, so new columns on it need updateTable. Returns true on success.
     */
    public boolean createTable(RecordSet rs, String tableName, Map<String, Map<String, Object>> columns) throws SQLException {

        try (Connection conn = getConnection(rs);
             Statement statement = conn.createStatement();
        ) {
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS ");
            sb.append(quoteIdentifier(tableName));
            sb.append(" (");
            sb.append("id VARCHAR(255) PRIMARY KEY,");
            for (Map.Entry<String, Map<String, Object>> columnItem : columns.entrySet()) {
                String columnName = columnItem.getKey();
                Map<String, Object> columnInfo = columnItem.getValue();
                String type = getColumnType(columnInfo);
                sb.append(quoteIdentifier(columnName)).append(" ").append(type).append(",");
            }
            sb.setLength(sb.length() - 1);
            sb.append(")");

            statement.executeUpdate(sb.toString());
            LOGGER.info("postgresql存储服务--->createTable成功，tableName: " + tableName);
            return true;
        } catch (SQLException ex) {
            LOGGER.error("postgresql存储服务--->createTable失败：tableName: {}, columns: {}", tableName, columns, ex);
            throw new AppException("postgresql存储服务--->createTable失败：tableName: {}, columns: {}", tableName, columns);
        }
    }

    /**
     * IF EXISTS makes dropping a missing table succeed silently. Any exception, not only
     * SQLException, is logged and rethrown as AppException.
     */
    public void dropTable(RecordSet rs, String tableName) {
        String dropTabSQL = String.format("DROP TABLE IF EXISTS %s", quoteIdentifier(tableName));
        try (Connection conn = getConnection(rs);
             PreparedStatement statement = conn.prepareStatement(dropTabSQL);) {
            statement.executeUpdate();
            LOGGER.info("postgresql存储服务--->dropTable成功，tableName: {}", tableName);
        } catch (Exception ex) {
            LOGGER.error("postgresql存储服务--->dropTable失败，tableName: {}", tableName, ex);
            throw new AppException("postgresql存储服务--->dropTable失败，tableName: {}", tableName);
        }
    }

    /**
     * 为表新增字段
     */
    public boolean updateTable(RecordSet rs, String tableName, Map<String, Map<String, Object>> columns) throws SQLException {
        // A null or empty map returns false without opening a connection.
        if (MapUtils.isEmpty(columns)) {
            return false;
        }
        try (Connection conn = getConnection(rs);
             Statement statement = conn.createStatement();
        ) {
            DatabaseMetaData metaData = conn.getMetaData();
            // Collects the table's current column names from JDBC metadata. The table name is used
            // as a metadata pattern, in which _ and % act as wildcards.
            ResultSet resultSet = metaData.getColumns(conn.getCatalog(), null, tableName, null);
            Set<String> existingColumns = new HashSet<>();
            while (resultSet.next()) {
                String columnName = resultSet.getString("COLUMN_NAME");
                existingColumns.add(columnName);
            }

            StringBuilder sb = new StringBuilder();
            sb.append("ALTER TABLE ");
            sb.append(quoteIdentifier(tableName));
            boolean needUpdata = false;
            // Adds only the columns that are missing, all in one ALTER TABLE statement. For
            // example, existing {id, a} and requested {a: Long, b: Integer} give ALTER TABLE "t"
            // ADD COLUMN "b" INT. Columns that already exist keep their type, even if the
            // requested type differs.
            for (Map.Entry<String, Map<String, Object>> entry : columns.entrySet()) {
                String columnName = entry.getKey();
                Map<String, Object> columnInfo = entry.getValue();
                String type = getColumnType(columnInfo);

                // An exact, case-sensitive string match, so a name must be spelled as the metadata
                // stores it to count as existing.
                if (!existingColumns.contains(columnName)) {
                    sb.append(" ADD COLUMN ").append(quoteIdentifier(columnName)).append(" ").append(type).append(",");
                    needUpdata = true;
                }
            }

            // When every column already exists, returns false and runs no statement.
            if (!needUpdata) {
                LOGGER.info("postgresql存储服务--->updateTable表结构未变更");
                return false;
            }
            sb.setLength(sb.length() - 1);
            statement.executeUpdate(sb.toString());
            LOGGER.info("postgresql存储服务--->updateTable成功，tableName: {}", tableName);
            return true;
        } catch (SQLException ex) {
            LOGGER.error("postgresql存储服务--->updateTable失败，tableName: {}, columns: {}", tableName, columns, ex);
            throw new AppException("postgresql存储服务--->updateTable失败，tableName: {}, columns: {}", tableName, columns);
        }
    }

    /**
     * 删除表字段
     */
    public boolean dropColumns(RecordSet rs, String tableName, List<String> columns) throws SQLException {
        // A null or empty list returns false without opening a connection.
        if (CollectionUtils.isEmpty(columns)) {
            return false;
        }
        try (Connection conn = getConnection(rs);
             Statement statement = conn.createStatement();
        ) {
            DatabaseMetaData metaData = conn.getMetaData();
            ResultSet resultSet = metaData.getColumns(conn.getCatalog(), null, tableName, null);
            Set<String> existingColumns = new HashSet<>();
            while (resultSet.next()) {
                String columnName = resultSet.getString("COLUMN_NAME");
                existingColumns.add(columnName);
            }

            StringBuilder sb = new StringBuilder();
            sb.append("ALTER TABLE ");
            sb.append(quoteIdentifier(tableName));
            boolean needUpdata = false;
            // Only names the table currently has are dropped, all in one ALTER TABLE; unknown
            // names are skipped without error. For example, existing {id, a, b} and list [b, x]
            // give ALTER TABLE "t" DROP COLUMN "b".
            for (String dropCol : columns) {
                if (existingColumns.contains(dropCol)) {
                    sb.append(" DROP COLUMN ").append(quoteIdentifier(dropCol)).append(",");
                    needUpdata = true;
                }
            }

            if (!needUpdata) {
                LOGGER.info("postgresql存储服务--->dropColumns表结构未变更");
                return false;
            }
            sb.setLength(sb.length() - 1);
            statement.executeUpdate(sb.toString());
            LOGGER.info("postgresql存储服务--->dropColumns成功，tableName: {}", tableName);
            return true;
        } catch (SQLException ex) {
            LOGGER.error("postgresql存储服务--->dropColumns失败，tableName: {}, columns: {}", tableName, columns, ex);
            throw new AppException("postgresql存储服务--->dropColumns失败，tableName: {}, columns: {}", tableName, columns);
        }
    }

    /**
     * The column list is the union of keys across all rows, in first-seen order, so every row
     * binds the same placeholders. A row that lacks a key binds null for that column. Returns the
     * records browsed by the inserted ids, in input order.
     */
    @MethodService(description = "createData")
    public RecordSet createData(RecordSet rs, String tableName, List<Map<String, Object>> valueList) {

        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO ");
        sb.append(quoteIdentifier(tableName));
        sb.append(" (");
        List<String> columnList = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        for (Map<String, Object> map : valueList) {
            if (Objects.isNull(map.get("id"))) {
                // Writes the generated id back into the caller's map, so the caller sees it and it
                // is included in the column list below.
                map.put("id", IdGenerator.nextId());
            }
            ids.add(map.get("id").toString());
            for (String key : map.keySet()) {
                if (columnList.indexOf(key) < 0) {
                    columnList.add(key);
                }
            }
        }

        for (String col : columnList) {
            sb.append(quoteIdentifier(col)).append(",");
        }

        sb.setLength(sb.length() - 1);
        sb.append(") VALUES ");
        // Emits one placeholder per collected column; for columns [id, a, b] the SQL ends in
        // VALUES (?,?,?).
        sb.append("(?");
        for (int i = 1; i < columnList.size(); i++) {
            sb.append(",?");
        }
        sb.append(")");

        try (Connection conn = getConnection(rs);
             PreparedStatement statement = conn.prepareStatement(sb.toString())
        ) {
            for (Map<String, Object> formula : valueList) {
                int index = 1;
                for (String dto : columnList) {
                    Object value = formula.get(dto);
                    // List values are stored as one comma-joined string, e.g. ["a","b"] becomes
                    // "a,b". The cast assumes the elements are Strings.
                    if (value instanceof List) {
                        String valueStr = String.join(",", (List<String>) value);
                        statement.setObject(index++, valueStr);
                    } else {
                        statement.setObject(index++, value);
                    }
                }
                // All rows are queued and then sent together by the single executeBatch call
                // below.
                statement.addBatch();
            }
            statement.executeBatch();
            return rs.browse(ids);
        } catch (Exception ex) {
            LOGGER.error("postgresql存储服务--->createData失败，tableName: {}, valueList: {}", tableName, valueList, ex);
            throw new AppException("postgresql存储服务--->createData失败，tableName: {}, valueList: {}", tableName, valueList);
        }
    }

    /**
     * Applies the same column values to every id in the RecordSet. For example, {a:1, b:2} with
     * ids [x, y] gives UPDATE "t" SET "a" = ?, "b" = ? WHERE id = ANY(?), bound to 1, 2 and the
     * array {x, y}. An empty or null values map throws AppException.
     */
    @MethodService(description = "updateData")
    public void updateData(RecordSet rs, String tableName, Map<String, Object> values) {
        if (MapUtils.isEmpty(values)) {
            throw new AppException("参数values不能为空");
        }
        String[] ids = rs.getIds();
        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE ");
        sb.append(quoteIdentifier(tableName));
        sb.append(" SET ");
        for (String columnName : values.keySet()) {
            sb.append(quoteIdentifier(columnName)).append(" = ?, ");
        }
        // Removes the trailing ", " left by the last SET clause.
        sb.setLength(sb.length() - 2);

        // ids are bound as a single array parameter
        sb.append(" WHERE id = ANY(?)");
        try (Connection conn = getConnection(rs);
             PreparedStatement statement = conn.prepareStatement(sb.toString())
        ) {
            int index = 1;
            // Both loops iterate the same map, keySet above and values here, so the i-th value
            // binds to the i-th column. The id array takes index values.size() + 1.
            for (Object value : values.values()) {
                statement.setObject(index++, value);
            }
            // Binding the ids as a single varchar array keeps the statement at one placeholder for
            // ids, however many there are.
            statement.setArray(index, conn.createArrayOf("varchar", ids));
            int result = statement.executeUpdate();
            LOGGER.info("postgresql存储服务--->updateData成功更新【{}】条数据", result);
        } catch (SQLException ex) {
            LOGGER.error("postgresql存储服务--->updateData失败，ids: {}, tableName: {}, valueList: {}", ids, tableName, values, ex);
            throw new AppException("postgresql存储服务--->updateData失败，ids: {}, tableName: {}, valueList: {}", ids, tableName, values);
        }
    }

    @MethodService(description = "searchData")
    public List<Map<String, Object>> searchData(RecordSet rs,
                                                String tableName,
                                                Filter filter,
                                                List<String> properties,
                                                Integer limit,
                                                Integer offset,
                                                String order) {
        // The SQL comes from getSqlFromFilter and runs through query, so every row is returned
        // with all of its columns.
        String sql = getSqlFromFilter(tableName, filter, properties, limit, offset, order);
        return this.query(rs, sql);
    }

    @MethodService(description = "countData")
    public long countData(RecordSet rs,
                          String tableName,
                          Filter filter) {
        // Counts with the same WHERE clause that searchData uses, so for one filter the two agree.
        String sql = getCountSqlFromFilter(tableName, filter);
        List<Map<String, Object>> resultList = this.query(rs, sql);
        if (CollectionUtils.isNotEmpty(resultList)) {
            Map<String, Object> result = resultList.get(0);
            // The count is aliased "count" in the SQL, so it is read by that key as a string and
            // parsed. An empty result gives 0.
            return Long.parseLong(MapUtils.getString(result, "count", "0"));
        }
        return 0;
    }

    @MethodService(description = "deleteData")
    public void deleteData(RecordSet rs, String tableName) {
        String[] ids = rs.getIds();
        // With no ids, logs zero deletions and returns without opening a connection.
        if (ids.length == 0) {
            LOGGER.info("postgresql存储服务--->deleteData成功删除【{}】条数据", 0);
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("DELETE FROM ");
        sb.append(quoteIdentifier(tableName));
        sb.append(" WHERE id IN (");
        // One placeholder per id, so three ids give WHERE id IN (?,?,?).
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
            LOGGER.info("postgresql存储服务--->deleteData成功删除【{}】条数据", result);
        } catch (SQLException ex) {
            LOGGER.error("postgresql存储服务--->deleteData失败，ids: {}, tableName: {}", ids, tableName, ex);
            throw new AppException("postgresql存储服务--->deleteData失败，ids: {}, tableName: {}", ids, tableName);
        }
    }

    private String getSqlFromFilter(String sourceName, Filter filter, List<String> dimensions, Integer limit, Integer offset, String sortBy) {
        String whereSql = getWhereSqlFromFilter(filter);
        // A blank sortBy omits ORDER BY, so the order in which rows come back is not defined.
        if (StringUtils.isBlank(sortBy)) {
            // limit and offset are formatted as text. In PostgreSQL, LIMIT null means no limit and
            // OFFSET null means offset 0.
            return String.format("SELECT * FROM %s %s LIMIT %s OFFSET %s ", quoteIdentifier(sourceName), whereSql, limit, offset);
        }
        return String.format("SELECT * FROM %s %s ORDER BY %s LIMIT %s OFFSET %s", quoteIdentifier(sourceName), whereSql, getOrderSql(sortBy), limit, offset);
    }

    private String getCountSqlFromFilter(String sourceName, Filter filter) {
        String whereSql = getWhereSqlFromFilter(filter);
        // Produces SELECT count(*) AS count FROM "t" followed by the WHERE clause from
        // getWhereSqlFromFilter.
        return String.format("SELECT count(*) AS count FROM %s %s ", quoteIdentifier(sourceName), whereSql);
    }

    private String quoteIdentifier(String name) {
        // Wraps the name in double quotes and doubles any quote inside it, e.g. my"col becomes
        // "my""col". Quoted names are case-sensitive in PostgreSQL, so callers must use the exact
        // case used when the table was created.
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Each comma-separated item is a column name, optionally followed by asc or desc in any case.
     * For example, "time desc, id" becomes "time" DESC, "id". More than two words, another
     * direction word, or a blank item such as in "a,,b" throws UserException.
     */
    private String getOrderSql(String sortBy) {
        List<String> items = new ArrayList<>();
        for (String item : sortBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (parts.length > 2 || StringUtils.isBlank(parts[0])
                    || (parts.length == 2 && !"asc".equalsIgnoreCase(parts[1]) && !"desc".equalsIgnoreCase(parts[1]))) {
                throw new UserException(String.format("暂不支持的排序: %s", sortBy));
            }
            items.add(parts.length == 2 ? quoteIdentifier(parts[0]) + " " + parts[1].toUpperCase() : quoteIdentifier(parts[0]));
        }
        return String.join(", ", items);
    }

    private String getWhereSqlFromFilter(Filter filter) {
        // Starts with the always-true 1 = 1, so each condition can be appended as "AND ...". A
        // null filter leaves just this clause. Only FilterOp elements are used; any other element
        // of the filter is skipped.
        StringBuilder whereSql = new StringBuilder("WHERE 1 = 1 ");
        if (!Objects.isNull(filter)) {
            for (Object filterOp : filter) {
                if (filterOp instanceof Filter.FilterOp) {
                    Filter.FilterOp child = (Filter.FilterOp) filterOp;
                    String field = quoteIdentifier(child.getField().toString());
                    Object value = child.getValue();
                    String op = child.getOp();
                    switch (op) {
                        case "=":
                        case "!=":
                        case ">":
                        case "<":
                        case ">=":
                        case "<=":
                            // null, numbers and booleans are written inline without quotes, e.g.
                            // temp > 5 gives AND "temp" > 5. Every other value is written as a
                            // quoted string.
                            if (value == null || value instanceof Number || value instanceof Boolean) {
                                whereSql.append(String.format("AND %s %s %s ", field, op, value));
                            } else {
                                // single quotes are doubled so the value stays inside the literal
                                whereSql.append(String.format("AND %s %s '%s' ", field, op, value.toString().replace("'", "''")));
                            }
                            break;
                        case "in":
                            // The value must be a List of Strings. Each item is quoted with its
                            // quotes doubled, e.g. [a, O'b] gives IN ('a','O''b').
                            List<String> valueList = (List<String>) value;
                            String ps = valueList.stream()
                                    .map(p -> String.format("'%s'", p.replace("'", "''")))
                                    .collect(Collectors.joining(","));
                            whereSql.append(String.format("AND %s IN (%s) ", field, ps));
                            break;
                        case "like":
                            // Removes any % from the value and then wraps it in % on both sides
                            // for a contains match; %% in the format writes a literal %. For
                            // example, "50%" gives LIKE '%50%'. An underscore is left in place and
                            // still matches any single character.
                            String valueStr = value.toString().replace("%", "").replace("'", "''");
                            whereSql.append(String.format("AND %s LIKE '%%%s%%' ", field, valueStr));
                            break;
                        default:
                            // Any operator other than the six comparisons, in and like is rejected
                            // with UserException.
                            throw new UserException(String.format("暂不支持的逻辑符号: %s", op));
                    }
                }
            }
        }
        return whereSql.toString();
    }

    /**
     * Runs the SQL text exactly as given, with no bound parameters. Each row is collected into a
     * HashMap keyed by the column names from the result metadata, so the column order is not kept.
     */
    public List<Map<String, Object>> query(RecordSet rs, String sql) {
        List<Map<String, Object>> resultList = new ArrayList<>();

        try (Connection conn = getConnection(rs);
             PreparedStatement statement = conn.prepareStatement(sql);) {

            ResultSet resultSet = statement.executeQuery();
            int columnCount = resultSet.getMetaData().getColumnCount();
            List<String> columnNames = new ArrayList<>();
            for (int i = 1; i <= columnCount; i++) {
                columnNames.add(resultSet.getMetaData().getColumnName(i));
            }

            while (resultSet.next()) {
                Map<String, Object> row = new HashMap<>();
                for (String name : columnNames) {
                    // Reads each value by column name. If two columns share a name, the first
                    // one's value is read and the row map keeps a single entry for that name.
                    Object value = resultSet.getObject(name);
                    row.put(name, value);
                }
                resultList.add(row);
            }
        } catch (SQLException ex) {
            LOGGER.error("postgresql存储服务--->query失败，SQL: {}", sql, ex);
            throw new AppException("postgresql存储服务--->query失败，SQL: {}", sql);
        }
        return resultList;
    }
}
