/*
 * Stores and queries industrial time-series data in TDengine through its REST JDBC driver; each
 * platform record describes one target: credentials, connection mode, database, super table,
 * storage mode and column lists. init saves such a record, opens a connection and creates or
 * widens the table. The write, search and aggregation methods then rebuild the connection key from
 * the record, take the cached connection from the static connectionMap and send hand-built SQL
 * through query, which reconnects and retries on a reset connection. Aggregations shape SQL
 * differently for the "sequence" layout (one row per entity, property and value) and the "struct"
 * layout (one column per property), and return rows with entity_id, custom_property_id, value and
 * time. The browsing methods (searchTables, getSchema, preview, customQuery and their counts)
 * instead open a short-lived connection from an iiot_db_config record and close it on every call.
 */
package com.lanrilor.iiot.apps.tdstore.model;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.gaussdbstore.common.AdjacentType;
import com.lanrilor.iiot.apps.gaussdbstore.common.AdjacentUtils;
import com.lanrilor.iiot.apps.gaussdbstore.common.DateUtil;
import com.lanrilor.iiot.apps.gaussdbstore.common.KeyLogUtils;
import com.lanrilor.iiot.apps.tdstore.common.ConnectTypeEnums;
import com.lanrilor.iiot.apps.tdstore.common.TDStoreConstant;
import com.lanrilor.iiot.apps.tdstore.utils.DbUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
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

/**
 * Each record of this Data model names one TDengine target. Every data method below expects a
 * RecordSet holding exactly that one record and reads its properties by name.
 */
@SDK.Model(name = "iiot_tdengine_store", type = SDK.Model.ModelType.Data, displayName = "TdEngine工业数据库存储操作")
public class TdEngineStore extends Model {
  /**
   * url, username and password are trimmed and concatenated by getConnectMapId into the cache key.
   * Changing any of them points the record at a different cached connection, and all three must be
   * non-blank.
   */
  static Property url = Property.String()
    .displayName("url地址");
  static Property username = Property.String()
    .displayName("用户名");
  static Property password = Property.String()
    .displayName("密码");
  /**
   * Qualifies every table in the generated SQL. createConnect creates this database when it does
   * not exist; in JDBC mode it replaces this value with the database name found in the URL, when
   * the URL carries one.
   */
  static Property database = Property.String()
    .displayName("数据库名称");
  /**
   * Name of the super table; createData also uses it as the prefix of every sub-table name.
   */
  static Property table_name = Property.String()
    .displayName("表名");
  /**
   * Blank means JDBC, where url is used; in IP mode the URL is built from ip, port and database
   * instead.
   */
  static Property connect_type = Property.String()
    .displayName("连接方式");
  static Property ip = Property.String()
    .displayName("ip");
  static Property port = Property.String()
    .displayName("端口");
  /**
   * Chooses the SQL layout for reads: "sequence" tables hold entity_id, custom_property_id and a
   * `value` column, while "struct" tables hold entity_id plus one column per property id.
   */
  static Property agg_mode = Property.Enum().displayName("聚合模式").isRequired()
    .values(new LinkedHashMap<String, String>() {{
      put("sequence", "时序存储");
      put("struct", "结构化存储");
    }}).defaultValue("sequence");
  /**
   * Written by init from the keys of table_fields; the column types themselves are not stored on
   * the record.
   */
  static Property field_list = Property.List(String.class)
    .displayName("field名称列表");
  /**
   * Written by init from the keys of table_tags. createData requires it on the record, because it
   * walks this list to build each row's sub-table name.
   */
  static Property tag_list = Property.List(String.class)
    .displayName("tag名称列表");
  /**
   * Shared by every instance and keyed by getConnectMapId. createConnect puts or overwrites
   * entries and nothing in this class removes them, so a connection outlives the call that opened
   * it.
   */
  private static Map<String, Connection> connectionMap = new HashMap<>();
  private final static Logger logger = LoggerFactory.getLogger(TdEngineStore.class);

  /**
   * Order matters: the record is created first so that createConnect, existsTable, createTable and
   * updateTable can read its properties, and the connection must be cached before any table check
   * runs. connectMap supplies the record values plus two transient maps, table_fields and
   * table_tags, each mapping a column name to a type name. Every exception is logged and
   * swallowed, so a caller cannot tell a failed init from a good one except by later "not
   * initialized" error logs.
   */
  @SDK.MethodService(name = "init", description = "初始化")
  public void init(RecordSet rs, Map<String, Object> connectMap) {
    String url=(String)connectMap.get("url");
    String username=(String)connectMap.get("username");
    String password=(String)connectMap.get("password");

    /****** 3.查询是否已存在相同连接配置的记录 *******/
    try {
      // Only the id is fetched, and at most one row, because the result is used just to tell
      // whether these credentials were already stored before this call.
      List<Map<String, Object>> storeMapList =rs.search(Filter.AND(Filter.equal("url", url),
        Filter.equal("username", username),
        Filter.equal("password", password)),Collections.singletonList("id"),1,0,"");
      Boolean exist=true;
      if(Objects.isNull(storeMapList)||storeMapList.isEmpty()){
        exist=false;
      }

      /******4.处理tag/field 列表数据*****/
      if(connectMap.containsKey("table_tags")){
        // Tag names become tag_list before the record is created, so the saved record carries
        // them. The tag types stay only in table_tags, for createTable.
        Map<String, Object> tableTags = (Map<String, Object>) connectMap.get("table_tags");
        Set<String> keySet = tableTags.keySet();
        connectMap.put("tag_list",new ArrayList<>(keySet));
      }

      /******5.新建TdEngine本地存储RecordSet*****/
      Map<String, Object> connectMapNew = new HashMap<>(connectMap);
      // Works on a copy, so the caller's map keeps table_fields and table_tags for the table steps
      // below while the stored record gets neither.
      connectMapNew.remove("table_fields");
      connectMapNew.remove("table_tags");
      String tableName=(String)connectMap.get("table_name");
      RecordSet createRs = rs.create(Collections.singletonList(connectMapNew));

      /***** 6.为存储rs创建存储连接 *******/
      if(!exist&&StringUtils.isNotBlank(tableName)){
        createConnect(createRs);
      }
      // Also covers stored credentials whose connection is not cached in this process, as when
      // exist is true.
      String connectId = getConnectMapId(createRs);
      if (!connectionMap.containsKey(connectId)) { // 如果此连接不存在，创建新连接
        createConnect(createRs);
      }

      /*****  7.处理表创建，确保对应表在数据库中存在 *******/
      Map<String, Object> tableFields = (Map<String, Object>) connectMap.get("table_fields");
      // field_list is set even for an empty map, while the table step below needs at least one
      // field.
      if(!Objects.isNull(tableFields)){
        Set<String> fieldSet = tableFields.keySet();
        createRs.set("field_list",new ArrayList<>(fieldSet));
      }
      // Tags are used only when the table is new. updateTable only adds missing fields; it does
      // not touch tags or the types of existing columns.
      if(!Objects.isNull(tableFields)&&!tableFields.isEmpty()){
        String dbName=(String)connectMap.get("database");
        Map<String, Object> tableTags = (Map<String, Object>) connectMap.get("table_tags");
        boolean existsTable = existsTable(createRs, dbName, tableName);
        if (!existsTable) { //如果表不存在，在初始化时适当创建
          logger.info("td开始创建表："+tableName);
          createTable(createRs, tableName, tableFields,tableTags);
        }else{
          logger.info("td开始更新表："+tableName);
          updateTable(createRs, tableName, tableFields);
        }
      }
    }catch (Exception ex){
      logger.error("init td_store失败："+ex.getMessage());
    }
  }

  /*********************TdEngine存储实际操作**********************/

  /*** 测试连接： */
  public boolean testConnection(RecordSet rs, String url,
                                String username,
                                String password) throws SQLException {
    // Opens one throwaway connection to url with information_schema as the database and reports
    // whether DriverManager returned it. Any failure, including a missing driver class, gives
    // false and is logged only at info level. The connection is closed in finally, whose
    // SQLException is the only one that propagates.
    boolean isConnected = false;
    Connection connection = null;
    try {
      Class.forName("com.taosdata.jdbc.rs.RestfulDriver");
      Properties connProps = new Properties();
      connProps.setProperty("dbname", "information_schema");
      connProps.setProperty("user", username);
      connProps.setProperty("password", password);
      connection = DriverManager.getConnection(url, connProps);
      isConnected = true;
    }catch (Exception ex){
      logger.info("td测试连接失败");
    }finally {
      if (connection != null) {
        connection.close();
      }
    }
    return isConnected;
  }

  /*** 创建表 */
  public boolean createTable(RecordSet rs, String tableName, Map<String, Object> tableFields,Map<String, Object> tableTags) {
    if (Objects.isNull(rs) || rs.size() != 1) {
      logger.warn("td创建表失败，参数rs期望单一记录");
      return false;
    }
    // The database name comes from the stored record, not from the caller.
    List<Map<String, Object>> mapList = rs.read(Collections.singletonList("database"));
    if (Objects.isNull(mapList) || mapList.isEmpty()) {
      logger.error("td创建表失败，找不到ID为{}的数据",rs.getId());
    }
    String connectId = getConnectMapId(rs);
    if (!connectionMap.containsKey(connectId)) {
      logger.error("td新增数据失败，连接未初始化");
      return false;
    }
    Connection conn = connectionMap.get(connectId);
    String dbName=(String)mapList.get(0).get("database");
    List<String> fieldStrs = new ArrayList<>();
    for (Map.Entry<String,Object> columnEntry : tableFields.entrySet()) {
      String key = columnEntry.getKey();
      String type = (String) columnEntry.getValue();
      String columnType = getColumnType(type);
      if (columnType == null) {
        logger.error("td_store创建表失败，Fields type类型不正确请检查："+type);
        return false;
      }
      fieldStrs.add(String.format("`%s` %s", key, columnType));
    }
    // Added after the loop at index 0, because TDengine requires the first column of a table to be
    // the timestamp.
    fieldStrs.add(0, "`time` TIMESTAMP");
    String schema = String.format("(%s)", String.join(",", fieldStrs));
    String tagSchema = "";
    // With no tags, tagSchema stays empty and the statement has no TAGS clause.
    if(!Objects.isNull(tableTags)&&!tableTags.isEmpty()){
      tagSchema = "TAGS (%s)";
      List<String> tagStrs = new ArrayList<>();
      for (Map.Entry<String,Object> tagEntry : tableTags.entrySet()) {
        String key = tagEntry.getKey();
        String type = (String) tagEntry.getValue();
        String columnType = getColumnType(type);
        if (columnType == null) {
          logger.error("td_store创建表失败，Tag type类型不正确请检查："+type);
          return false;
        }
        tagStrs.add(String.format("`%s` %s", key, columnType));
      }
      tagSchema = String.format(tagSchema, String.join(",", tagStrs));
    }
    String sql = String.format("create table if not exists %s.`%s` %s %s", dbName, tableName, schema, tagSchema);
    try (Statement stmt = conn.createStatement()) {
      stmt.execute(sql);
      return true;
    } catch (SQLException e) {
      logger.error("创建超级表失败", e);
    }
    return false;
  }

  /**
   * Maps the model's type names to TDengine column types. Integer, Long and Double all become
   * DOUBLE, so integer values come back as doubles; String and JSON both become BINARY(1024).
   * Matching is case-sensitive, and any other name returns null, which makes createTable and
   * updateTable stop. A null type throws NullPointerException at the switch.
   */
  private static String getColumnType(String type) {
    String columnType = null;
    switch (type) {
      case "String": {
        columnType = "BINARY(1024)";
        break;
      }
      case "Integer":
      case "Long":
      case "Double": {
        columnType = "DOUBLE";
        break;
      }
      case "Boolean": {
        columnType = "BOOL";
        break;
      }
      case "DateTime": {
        columnType = "TIMESTAMP";
        break;
      }
      case "JSON": {
        columnType = "BINARY(1024)";
        break;
      }
      default: {
        logger.error("未支持的类型：{}", type);
        return null;
      }
    }
    return columnType;
  }

  /**
   * Adds the columns the super table lacks, one ALTER TABLE statement each. It reads the SHOW
   * CREATE STABLE text and treats a column as present when its back-quoted name appears anywhere
   * after the first "(", which includes the TAGS part. Example: with the text (`time`
   * TIMESTAMP,`temp` DOUBLE) TAGS (`line` BINARY(1024)) and columns {temp: Double, hum: Double},
   * only ALTER TABLE db.`t` ADD COLUMN `hum` DOUBLE; is sent. Returns false when nothing is
   * missing.
   */
  public boolean updateTable(RecordSet rs, String tableName, Map<String, Object> columns) throws SQLException {
    if (Objects.isNull(rs) || rs.size() != 1) {
      throw new AppException("updateTable参数rs异常，期望单一记录");
    }

    if (Objects.isNull(columns) || columns.isEmpty()) {
      return false;
    }

    String connectId = getConnectMapId(rs);
    if (!connectionMap.containsKey(connectId)) {
      logger.error("td updateTable失败，连接未初始化");
      return false;
    }
    Connection conn = connectionMap.get(connectId);
    // database is read from the record here, so it matches what createTable used.
    String dbName=rs.getStr("database");

    String tableSql=String.format("SHOW CREATE STABLE %s.`%s`",dbName,tableName);
    List<Map<String, Object>> tableList = query(rs, tableSql);
    Map<String, Object> tableMap = tableList.get(0);
    String createTableInfo=(String)tableMap.get("Create Table");
    // The split limit of 2 keeps everything after the first "(", so the table name before it
    // cannot be mistaken for a column.
    String[] split = createTableInfo.split("\\(",2);
    String tableCheckStr = split[1];

    Map<String, String> needAddColumns = new HashMap<>();
    for (Map.Entry<String, Object> entry : columns.entrySet()) {
      String columnName = entry.getKey();
      String columnType = (String) entry.getValue();
      String tempColumnName = String.format("`%s`", columnName);
      if (!tableCheckStr.contains(tempColumnName)) {
        needAddColumns.put(columnName,columnType);
      }
    }

    if(needAddColumns.isEmpty()){
      logger.info("TD updateTable没有需要新增的列");
      return false;
    }

    // All statements are built before any of them runs, so an unsupported type returns false with
    // the table unchanged.
    List<String> sqlList = new ArrayList<>();
    for (Map.Entry<String, String> entry : needAddColumns.entrySet()) {
      String key = entry.getKey();
      String type = entry.getValue();
      String columnType = getColumnType(type);
      if (columnType == null) {
        return false;
      }
      String tempSql = String.format("ALTER TABLE %s.`%s` ADD COLUMN `%s` %s;", dbName, tableName, key, columnType);
      sqlList.add(tempSql);
    }

    // Statements run in order on one Statement. If one fails, those already run stay applied and
    // the method returns false.
    try (Statement stmt = conn.createStatement()) {
      for (String sql : sqlList) {
        stmt.executeUpdate(sql);
        logger.info("TD-->updateTable sql:" + sql);
      }
      return true;
    } catch (SQLException e) {
      logger.error("TD修改表失败，异常信息：{},sql:{}", e,sqlList);
      return false;
    }
  }

  /**
   * Existence is inferred from whether SHOW CREATE STABLE succeeds, so any exception, including a
   * lost connection, reads as missing. Throws when rs is not a single record, and returns false
   * when the connection is not cached.
   */
  public boolean existsTable(RecordSet rs, String dbName, String tableName) {
    if (Objects.isNull(rs) || rs.size() != 1) {
      throw new AppException("existsTable参数rs异常，期望单一记录");
    }
    String connectId = getConnectMapId(rs);
    if (!connectionMap.containsKey(connectId)) {
      logger.error("td新增数据失败，连接未初始化");
      return false;
    }
    Connection conn = connectionMap.get(connectId);
    String sql = String.format("SHOW CREATE STABLE %s.`%s`", dbName, tableName);
    try (Statement stmt = conn.createStatement()) {
      stmt.executeQuery(sql);
    } catch (Exception e) {
      return false;
    }
    return true;
  }


  /**
   * Drops the super table named by the record only when existsTable finds it. Errors are logged
   * rather than thrown, apart from the AppException for a bad rs. When no connection is cached,
   * existsTable also returns false, so nothing is dropped.
   */
  public void dropTable(RecordSet rs) {
    if (Objects.isNull(rs) || rs.size() != 1) {
      throw new AppException("dropTable参数rs异常，期望单一记录");
    }
    try {
      String connectId = getConnectMapId(rs);
      if (!connectionMap.containsKey(connectId)) {
        logger.error("td删除表数据失败，连接未初始化");
      }
      String dbName=rs.getStr("database");
      String tableName=rs.getStr("table_name");

      Connection conn = connectionMap.get(connectId);
      boolean existsTable = existsTable(rs, dbName, tableName);
      if (existsTable) {
        String sql = String.format("DROP STABLE %s.`%s`", dbName, tableName);
        try (Statement stmt = conn.createStatement()) {
          stmt.executeQuery(sql);
          logger.info("tdEngineStore, td删除表成功，{}.{}",dbName, tableName);
        } catch (Exception e) {
          logger.error("td删除表失败，sql:{}",sql, e);
        }
      }
    }catch (Exception e){
      logger.error("td删除表失败", e);
    }
  }

  /**
   * Writes all rows in one INSERT through the super table, giving each row's sub-table name in the
   * tbname column. The column list is the union of the rows' keys in first-seen order, after
   * tbname and time, and a row lacking a column gets null. Example: table_name meter, tag_list
   * [line, dev] and rows {line: L1, dev: 7, temp: 3.2} and {line: L2, hum: 40} give INSERT INTO
   * db.`meter` (tbname,time,`line`,`dev`,`temp`,`hum`) VALUES ('meter_L1_7',now,'L1',7,3.2,null)
   * ('meter_L2',now,'L2',null,null,40), where now is the current epoch milliseconds.
   */
  public boolean createData(RecordSet rs, List<Map<String, Object>> fields) {
    if (Objects.isNull(rs) || rs.size() != 1) {
      throw new AppException("createData参数rs异常，期望单一记录");
    }
    if (Objects.isNull(fields) || fields.isEmpty()) {
      logger.error("td createData参数异常，fields不能为空");
    }
    String connectId = getConnectMapId(rs);
    if (!connectionMap.containsKey(connectId)) {
      logger.error("td新增数据失败，连接未初始化");
      return false;
    }
    String dbName=rs.getStr("database");
    String tableName=rs.getStr("table_name");
    // Must be non-null, because the loop below iterates it for every row; init sets tag_list only
    // when table_tags was given.
    List<String> tagList=(List<String>)rs.get("tag_list");
    Connection conn = connectionMap.get(connectId);
    StringBuilder sb = new StringBuilder();

    List<String> fieldHeadStrs = new ArrayList<>();
    List<String> fieldValueStrs = new ArrayList<>();
    fieldHeadStrs.add("tbname");
    fieldValueStrs.add("tbname");
    fieldHeadStrs.add("time");
    fieldValueStrs.add("time");
    for (Map<String, Object> fieldItem : fields) {
      for (String columnName : fieldItem.keySet()) {
        // fieldValueStrs holds the raw keys used to read each row, while fieldHeadStrs holds the
        // back-quoted names. time is skipped because it always occupies the second position.
        if ("time".equals(columnName)||fieldValueStrs.indexOf(columnName)>=0) {
          continue;
        }
        fieldHeadStrs.add("`" + columnName + "`");
        fieldValueStrs.add(columnName);
      }
    }

    sb.append(String.format("INSERT INTO %s.`%s` (%s) VALUES", dbName, tableName, String.join(",", fieldHeadStrs)));

    /*****动态获取子表名*****/
    for (Map<String, Object> fieldMap : fields) {
      List<String> fieldValues = new ArrayList<>();
      StringBuilder tbNameBuilder = new StringBuilder();
      tbNameBuilder.append(tableName);
      // Tags are appended in tag_list order and missing tags are skipped, so rows with the same
      // tag values always land in the same sub-table.
      for (String tag:tagList){
        if(fieldMap.containsKey(tag)){
          tbNameBuilder.append("_").append(fieldMap.get(tag));
        }
      }
      String tbName = tbNameBuilder.toString();
      fieldValues.add("'" + tbName + "'");
      // Rows without time get the current epoch milliseconds, and a Timestamp becomes its
      // milliseconds. Any other object is written unquoted via String.valueOf, so it must already
      // be a value TDengine accepts without quotes, such as epoch milliseconds.
      if(!fieldMap.containsKey("time")){
        fieldValues.add("" + new Date().getTime() + "");
      }else{
        Object timeObj=fieldMap.get("time");
        if(timeObj instanceof Timestamp){
          fieldValues.add(String.valueOf(((Timestamp)timeObj).getTime()));
        }else{
          fieldValues.add(String.valueOf(timeObj));
        }
      }
      for (String fieldStr : fieldValueStrs) {
        if (fieldStr.equals("tbname") || fieldStr.equals("time")) {
          continue;
        }
        Object value = fieldMap.get(fieldStr);
        // Timestamps become epoch milliseconds and numbers and booleans are written bare. Other
        // values are quoted after escapeLiteral, and a missing key becomes the SQL null.
        if (value instanceof Timestamp) {
          fieldValues.add(String.valueOf(((Timestamp) value).getTime()));
        } else if (value instanceof Number || value instanceof Boolean) {
          fieldValues.add(String.valueOf(value));
        } else {
          if(value!=null){
            fieldValues.add("'" + escapeLiteral(value) + "'");
          }else{
            fieldValues.add("null");
          }
        }
      }
      sb.append(String.format(" (%s)", String.join(",", fieldValues)));
    }

    // A failed insert is logged with the rows as JSON and reported as false instead of thrown.
    try (Statement statement = conn.createStatement()) {
      statement.executeUpdate(sb.toString());
      return true;
    } catch (SQLException e) {
      logger.error("插入数据失败：【{}】,id:[{}], fields信息：{}",  e,rs.getId(), JSON.toJSONString(fields));
    }
    return false;
  }

  /**
   * Builds the SELECT with getSqlFromFilter and runs it through query, so a reset connection is
   * retried. limit and offset must be non-null because they are unboxed, and limit is capped at
   * 100000 rows. Returns an empty list when the connection is not cached.
   */
  public List<Map<String, Object>> searchData(RecordSet rs, Filter filter,
                                              List<String> properties,
                                              Integer limit,
                                              Integer offset,
                                              String order) throws SQLException {
    if (Objects.isNull(rs) || rs.size() != 1) {
      throw new AppException("searchData参数rs异常，期望单一记录");
    }
    if (limit > 100000) {
      limit = 100000;
    }
    String connectId = getConnectMapId(rs);
    if (!connectionMap.containsKey(connectId)) {
      logger.error("td新增数据失败，连接未初始化");
      return new ArrayList<>();
    }
    String dbName=rs.getStr("database");
    String tableName=rs.getStr("table_name");
    String sql = getSqlFromFilter(filter, dbName, tableName, limit, offset, order);
    return query(rs, sql);
  }

  /**
   * Returns null when the connection is not cached; otherwise it reads the aliased count column of
   * the single result row, which counts non-null entity_id values.
   */
  public Long countData(RecordSet rs, Filter filter) throws SQLException {
    if (Objects.isNull(rs) || rs.size() != 1) {
      throw new AppException("countData参数rs异常，期望单一记录");
    }
    String connectId = getConnectMapId(rs);
    if (!connectionMap.containsKey(connectId)) {
      logger.error("td新增数据失败，连接未初始化");
      return null;
    }
    String dbName=rs.getStr("database");
    String tableName=rs.getStr("table_name");
    String sql = getCountSqlFromFilter(filter, dbName, tableName);
    List<Map<String, Object>> query = query(rs,sql);
    return Long.parseLong(query.get(0).get("count").toString());
  }

  /*** 删除数据： */
  public boolean deleteData(RecordSet rs, List<String> timeList) throws SQLException {
    // Removes rows whose time equals one of the given strings, each wrapped in single quotes:
    // ["t1","t2"] gives delete from db.`t` where time in ('t1','t2'). An empty or null list
    // returns false before any SQL runs, and a failing statement throws SQLException to the
    // caller.
    if (Objects.isNull(rs) || rs.size() != 1) {
      throw new AppException("deleteData参数rs异常，期望单一记录");
    }
    if(Objects.isNull(timeList) || timeList.isEmpty()){
      logger.warn("deleteData参数ids不能为空");
      return false;
    }

    String db = rs.getStr("database");
    String tableName = rs.getStr("table_name");
    List<String> deleteTimeList = timeList.stream().map(bean -> String.format("'%s'", bean))
      .collect(Collectors.toList());

    String sql = String.format("delete from %s.`%s` where time in (%s)", db, tableName, String.join(",", deleteTimeList));
    Connection conn = connectionMap.get(getConnectMapId(rs));
    if (conn == null) {
      logger.error("td删除数据失败，连接未初始化");
      return false;
    }
    try (Statement stmt = conn.createStatement()) {
      stmt.executeUpdate(sql);
    }
    return true;
  }

  /*** 更新数据： */
  public boolean updateData(RecordSet rs, Map<String, Object> valueMap) throws SQLException {
    // An update is a delete by time followed by createData with the same map, so the row keeps its
    // timestamp. time must be a String in valueMap. The two steps are separate statements, so if
    // the insert fails the delete is not undone.
    String time=(String)valueMap.get("time");
    if(StringUtils.isBlank(time)){
      logger.warn("updateData主键time为空");
      return false;
    }
    boolean deleteResult=deleteData(rs,Collections.singletonList(time));
    if(!deleteResult){
      logger.warn("updateData更新过程，删除数据失败");
      return false;
    }
    return createData(rs,Collections.singletonList(valueMap));
  }

  /**
   * Allows three attempts in total: the first run plus up to two retries after a reset connection.
   */
  public List<Map<String, Object>> query(RecordSet rs, String sql) throws SQLException {
    return query(rs, sql, 3);
  }

  /**
   * Only an SQLException whose message contains "Connection reset" is retried: createConnect
   * replaces the cached connection for this key and the call recurses with one fewer try. So
   * tryTimes 3 runs the SQL at most 3 times, and the last failure is rethrown with the SQL in its
   * message. Returns null, not an empty list, when no connection is cached. The ResultSet is read
   * fully before try-with-resources closes the Statement.
   */
  private List<Map<String, Object>> query(RecordSet rs, String sql, int tryTimes) throws SQLException {
    String connectId = getConnectMapId(rs);
    if (!connectionMap.containsKey(connectId)) {
      logger.error("td操作数据失败，连接未初始化");
      return null;
    }
    Connection conn = connectionMap.get(connectId);
    try (Statement statement = conn.createStatement()) {
      ResultSet resultSet = statement.executeQuery(sql);
      return processResult(resultSet);
    } catch (SQLException e) {
      if (tryTimes > 1 && e.getMessage().contains("Connection reset")) { // 如果是连接问题，进行重试
        logger.warn("查询数据失败【{}】,准备重试。", sql);
        createConnect(rs);
        return query(rs, sql, tryTimes - 1);
      }
      throw new SQLException("查询数据失败,sql:" + sql, e);
    }
  }

  /**
   * A null ResultSet gives an empty list; otherwise the result is one map per row, in result
   * order.
   */
  private List<Map<String, Object>> processResult(ResultSet resultSet) throws SQLException {
    if(Objects.isNull(resultSet)){
      return new LinkedList<>();
    }
    // 结果解析
    List<Map<String, Object>> resultList = new ArrayList<>();
    while (resultSet.next()) {
      Map<String, Object> rowMap = createRowMap(resultSet);
      resultList.add(rowMap);
    }
    return resultList;
  }

  /**
   * Keys are column labels, so SQL aliases such as `value` or `count` become the map keys. When
   * two columns share a label, the last one's value is kept.
   */
  private Map<String, Object> createRowMap(ResultSet resultSet) throws SQLException {
    ResultSetMetaData meta = resultSet.getMetaData();
    Map<String, Object> rowMap = new HashMap<>();
    for (int i = 1; i <= meta.getColumnCount(); i++) { //注意从1开始
      String colLabel = meta.getColumnLabel(i);
      Object value = resultSet.getObject(i);
      rowMap.put(colLabel, value);
    }
    return rowMap;
  }

  /**
   * Failures are only logged; createConnect then goes on to connect to the database name anyway.
   */
  public void createDB(RecordSet rs, Connection conn, String dbName) {
    String sql = String.format("create database if not exists %s", dbName);
    try (Statement stmt = conn.createStatement()) {
      stmt.execute(sql);
    } catch (SQLException e) {
      logger.error("创建数据库失败", e);
    }
  }

  /**
   * As with existsTable, any exception, not only an unknown database, reads as false.
   */
  public boolean existsDB(RecordSet rs, Connection conn, String dbName) {
    String sql = String.format("SHOW CREATE DATABASE %s", dbName);
    try (Statement stmt = conn.createStatement()) {
      stmt.executeQuery(sql);
    } catch (Exception e) {
      return false;
    }
    return true;
  }

  private void createConnect(RecordSet rs) {
    if (Objects.isNull(rs) || rs.size() != 1) {
      throw new AppException("getConnectId参数rs异常，期望单一记录");
    }

    String url = rs.getStr("url");
    String username = rs.getStr("username");
    String password = rs.getStr("password");
    String dbname = rs.getStr("database");
    String strConnectType = rs.getStr("connect_type");
    if (StringUtils.isBlank(strConnectType)) {
      strConnectType = ConnectTypeEnums.JDBC.getV();
    }
    String dbUrl = url;
    ConnectTypeEnums connectType = ConnectTypeEnums.of(strConnectType);
    if (ConnectTypeEnums.IP.equals(connectType)) {
      String ip = rs.getStr("ip");
      String port = rs.getStr("port");
      dbUrl = String.format("jdbc:TAOS-RS://%s:%s/%s", ip, port, dbname);
    } else if (ConnectTypeEnums.JDBC.equals(connectType)) {
      dbUrl = url;
      String strDbName = DbUtils.getDbNameFromJDBCUrl(dbUrl);
      if(StringUtils.isBlank(strDbName)){ // 如果JDBC中未指定数据库名称
        dbUrl = dbUrl + "/" + dbname;
      }else{
        dbname=strDbName;
      }
    } else {
      throw new AppException("不支持的ConnectType：" + connectType);
    }

    String connectStr=null;
    //加载驱动，执行实例化
    try {
      Class.forName("com.taosdata.jdbc.rs.RestfulDriver");
      //建立连接
      Properties connProps = new Properties();
      connProps.setProperty("dbname", "information_schema");
      connProps.setProperty("user", username);
      connProps.setProperty("password", password);
      connProps.setProperty("httpConnectTimeout", "10000");
      //处理是否需要创建数据库
      String dbUrlWithoutDb = dbUrl.replace("/" + dbname, "");
      Connection conn = DriverManager.getConnection(dbUrlWithoutDb, connProps);
      if (!existsDB(rs, conn, dbname)) {
        createDB(rs, conn, dbname);
      }
      //创建数据库连接
      connProps.setProperty("dbname", dbname);
      conn.close();
      conn = DriverManager.getConnection(dbUrl, connProps);

      // put overwrites any earlier connection under the same key, which is how query's retry swaps
      // in a new one.
      connectionMap.put(getConnectMapId(rs), conn);

      logger.info("存储服务-->iiot_tdengine_store初始化完成【{}】", connectStr);
      KeyLogUtils.info(rs.getMeta().get("iiot_log_loki"), "存储服务-->iiot_tdengine_store初始化完成："+connectStr);
    } catch (Exception ex) {
      logger.error("=====================================tdengine无法连接=======================================");
      logger.error("存储服务-->连接异常，请检测配置【{}】，异常信息：", connectStr, ex);
      KeyLogUtils.error(rs.getMeta().get("iiot_log_loki"), "存储服务-->iiot_tdengine_store连接异常，请检测配置【"+connectStr+"】，异常信息：："+ex);
    }
  }

  /**
   * Turns a Filter into SELECT * FROM db.`table` where 1=1 ... LIMIT n OFFSET m; the 1=1 lets
   * every condition start with AND. Elements that are not FilterOp are skipped, so every condition
   * is joined with AND. Example: time >= T and status = on, with limit 10 and offset 0, give where
   * 1=1 AND time >= ms and `status` = 'on'  LIMIT 10 OFFSET 0, where ms is
   * DateUtil.objToTimeMillis(T).
   */
  private String getSqlFromFilter(Filter filter, String database, String tableName, int limit, int offset, String order) {
    StringBuilder whereSql = new StringBuilder("where 1=1 ");
    if (filter != null) {
      for (Object filterOp : filter) {
        if (!(filterOp instanceof Filter.FilterOp)) {
          continue;
        }
        Filter.FilterOp child = (Filter.FilterOp) filterOp;
        String field = child.getField()
          .toString();
        Object value = child.getValue();
        String op = child.getOp();
        switch (op) {
          case "=":
          case "!=":
          case ">":
          case "<":
          case ">=":
          case "<=": {
            // time, start_time, end_time and exec_time are compared as epoch milliseconds and
            // written without quotes or quoteIdentifier.
            if (field.equals("time") || field.equals("start_time") || field.equals("end_time") || field.equals("exec_time")) {
              whereSql.append(String.format("AND %s %s %s ", field, op, DateUtil.objToTimeMillis(value)));
              break;
            }
            // Strings are quoted after escapeLiteral; other values, numbers included, are written
            // via String.valueOf without quotes. quoteIdentifier throws on a field containing a
            // back quote.
            if (value instanceof String) {
              whereSql.append(String.format("and %s %s '%s' ", quoteIdentifier(field), op, escapeLiteral(value)));
            } else {
              whereSql.append(String.format("and %s %s %s ", quoteIdentifier(field), op, value));
            }
            break;
          }
          case "in": {
            // The value must be a List, and every element is quoted as a string literal, numbers
            // included.
            List<String> valueList = (List<String>) value;
            String ps = valueList.stream().map(p -> String.format("'%s'", escapeLiteral(p))).collect(Collectors.joining(","));
            whereSql.append(String.format("and %s in (%s) ", quoteIdentifier(field), ps));
            break;
          }
          case "like": {
            // Every % is removed and the value is wrapped in %…%, so like always means contains;
            // the %% in the format string is a literal percent sign.
            String valueStr = escapeLiteral(value.toString().replace("%", ""));
            whereSql.append(String.format("and %s like '%%%s%%' ", quoteIdentifier(field), valueStr));
            break;
          }
          default: {
            throw new AppException(String.format("不支持的逻辑符号:%s", op));
          }
        }
      }
    }
    String limitStr = String.format(" LIMIT %s OFFSET %s", limit, offset);
    // order goes straight into ORDER BY, so it is limited to word characters, spaces, commas, dots
    // and back quotes; anything else throws.
    if (StringUtils.isBlank(order)) {
      return String.format("SELECT * FROM %s.`%s` %s %s",database,tableName, whereSql, limitStr);
    }
    if (!order.matches("[\\w\\s,.`]*")) {
      throw new AppException("排序参数不合法：" + order);
    }
    return String.format("SELECT * FROM %s.`%s` %s order by %s %s",database,tableName, whereSql, order, limitStr);
  }

  /**
   * Mirrors getSqlFromFilter's clauses without limit or order, with two differences. Time values
   * pass through DateUtil.toTimeMillis on their string form, and field names and values are
   * formatted as given, without quoteIdentifier or escapeLiteral. It counts non-null entity_id
   * values under the alias count, which countData reads back.
   */
  private String getCountSqlFromFilter(Filter filter, String database, String tableName) {
    StringBuilder whereSql = new StringBuilder("where 1=1 ");
    if (filter != null) {
      for (Object filterOp : filter) {
        if (!(filterOp instanceof Filter.FilterOp)) {
          continue;
        }
        Filter.FilterOp child = (Filter.FilterOp) filterOp;
        String field = child.getField()
          .toString();
        Object value = child.getValue();
        String op = child.getOp();
        switch (op) {
          case "=":
          case "!=":
          case ">":
          case "<":
          case ">=":
          case "<=": {
            if (field.equals("time") || field.equals("start_time") || field.equals("end_time") || field.equals("exec_time")) {
              whereSql.append(String.format("AND %s %s %s ", field, op, DateUtil.toTimeMillis(value.toString())));
              break;
            }
            if (value instanceof String) {
              whereSql.append(String.format("and `%s` %s '%s' ", field, op, value));
            } else {
              whereSql.append(String.format("and `%s` %s %s ", field, op, value));
            }
            break;
          }
          case "in": {
            List<String> valueList = (List<String>) value;
            String ps = valueList.stream().map(p -> String.format("'%s'", p)).collect(Collectors.joining(","));
            whereSql.append(String.format("and `%s` in (%s) ", field, ps));
            break;
          }
          case "like": {
            String valueStr = value.toString().replace("%", "");
            whereSql.append(String.format("and `%s` like '%%%s%%' ", field, valueStr));
            break;
          }
          default: {
            throw new AppException(String.format("不支持的逻辑符号:%s", op));
          }
        }
      }
    }
    return String.format("SELECT count(`entity_id`) as `count` FROM %s.`%s` %s ",database,tableName, whereSql);
  }

  /**
   * The key is the String hashCode of the trimmed url, username and password joined together, so
   * equal credentials always map to one cached connection. Database and table are not part of the
   * key, so records with the same credentials share a connection; every generated data statement
   * qualifies its table with the record's database.
   */
  private String getConnectMapId(RecordSet rs) {
    if (Objects.isNull(rs) || rs.size() != 1) {
      throw new AppException("getConnectMapId参数rs异常，期望单一记录");
    }
    String s1 = rs.getStr("url");
    String s2 = rs.getStr("username");
    String s3 = rs.getStr("password");
    if (StringUtils.isBlank(s1) || StringUtils.isBlank(s2) || StringUtils.isBlank(s3)) {
      throw new AppException("根据recordSet信息获取连接ID失败，缺少配置信息，请检查");
    }
    String resultStr = s1.trim() + s2.trim() + s3.trim();
    return String.valueOf(resultStr.hashCode());
  }

  /**
   * These wrappers differ only in the function name, which getAggregationSql puts straight into
   * the SQL as method(`value`) or method(`column`).
   */
  public List<Map<String, Object>> max(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
    return getAggregationResult(rs, "max", entityIds, customPropertyIds, startTime, endTime);
  }

  public List<Map<String, Object>> min(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
    return getAggregationResult(rs, "min", entityIds, customPropertyIds, startTime, endTime);
  }

  public List<Map<String, Object>> sum(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
    return getAggregationResult(rs, "sum", entityIds, customPropertyIds, startTime, endTime);
  }

  public List<Map<String, Object>> avg(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
    return getAggregationResult(rs, "avg", entityIds, customPropertyIds, startTime, endTime);
  }

  public List<Map<String, Object>> first(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
    return getAggregationResult(rs, "first", entityIds, customPropertyIds, startTime, endTime);
  }

  /**
   * Computes the median per entity and property in two passes: count() gives the number of
   * non-null values, then a query sorts the values and picks the middle. For an odd count n it
   * takes limit 1 offset n/2, so n = 5 picks the third value. For an even n it averages limit 2
   * offset n/2-1, so n = 4 averages the second and third. Empty id lists return null, and
   * exceptions are logged and give an empty list.
   */
  public List<Map<String, Object>> middle(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
    if (Objects.isNull(rs) || rs.size() != 1) {
      logger.error("middle参数rs异常，期望单一记录");
      return new ArrayList<>();
    }
    try {
      String aggMode = rs.getStr("agg_mode");
      String dbName=rs.getStr("database");
      String tableName=rs.getStr("table_name");
      if (Objects.isNull(entityIds) || entityIds.isEmpty()) {
        logger.warn("middle实体ID列表不能为空");
        return null;
      } else if (Objects.isNull(customPropertyIds) || customPropertyIds.isEmpty()) {
        logger.warn("middle属性ID列表不能为空");
        return null;
      }
      List<Map<String, Object>> result = new ArrayList<>();
      List<Map<String, Object>> countsList = count(rs, entityIds, customPropertyIds, startTime, endTime);
      int pageSize = 100;
      // Ceiling division: 250 pairs give (250 + 99) / 100 = 3 queries, of 100, 100 and 50
      // sub-selects joined with union all.
      int pageCount = ((countsList.size() + pageSize - 1) / pageSize);
      for (int i = 0; i < pageCount; i++) {
        List<Map<String, Object>> currentList = countsList.stream()
          .skip(i * pageSize)
          .limit(pageSize)
          .collect(Collectors.toList());
        List<String> sqlList = new ArrayList<>();
        for (Map<String, Object> counts : currentList) {
          String entityId = MapUtils.getString(counts, "entity_id");
          String custom_property_id = MapUtils.getString(counts, "custom_property_id");
          // In both modes, count() returns entity_id, custom_property_id and value keys. A missing
          // value reads as 0 and the pair is skipped, so no offset of -1 is produced.
          int count = MapUtils.getIntValue(counts, "value");
          if (count == 0) {
            continue;
          }
          // In sequence mode the property is a value in custom_property_id, and the number is in
          // `value`.
          if("sequence".equals(aggMode)){
            String sql;
            if (count % 2 == 1) {
              sql = String.format(
                "select * from (select time,`value`,'%s' as entity_id,'%s' as custom_property_id from %s.`%s` where entity_id='%s' and custom_property_id='%s' and `value` is not null and time>=%s and time<%s order by `value` limit 1 offset %s)",
                entityId,
                custom_property_id,
                dbName,
                tableName,
                entityId,
                custom_property_id,
                startTime,
                endTime,
                count / 2);
            } else {
              sql = String.format(
                "select first(time) as time, avg(`value`) as `value`,'%s' as entity_id,'%s' as custom_property_id from (select `value`,time from %s.`%s` where entity_id='%s' and custom_property_id='%s' and `value` is not null and time >= %s and time < %s order by `value` limit 2 offset %s)",
                entityId,
                custom_property_id,
                dbName,
                tableName,
                entityId,
                custom_property_id,
                startTime,
                endTime,
                (count / 2 - 1));
            }
            sqlList.add(sql);
          }else{
            // In struct mode the property id is the column itself, so it is selected, filtered and
            // sorted by name and aliased to `value`.
            String sql;
            if (count % 2 == 1) {
              sql = String.format(
                "select * from (select time,%s as `value`,'%s' as entity_id,'%s' as custom_property_id from %s.`%s` where entity_id='%s' and %s is not null and time>=%s and time<%s order by %s limit 1 offset %s)",
                custom_property_id,
                entityId,
                custom_property_id,
                dbName,
                tableName,
                entityId,
                custom_property_id,
                startTime,
                endTime,
                custom_property_id,
                count / 2);
            } else {
              sql = String.format(
                "select first(time) as time, avg(%s) as `value`,'%s' as entity_id,'%s' as custom_property_id from (select %s,time from %s.`%s` where entity_id='%s' and %s is not null and time >= %s and time < %s order by %s limit 2 offset %s)",
                custom_property_id,
                entityId,
                custom_property_id,
                custom_property_id,
                dbName,
                tableName,
                entityId,
                custom_property_id,
                startTime,
                endTime,
                custom_property_id,
                (count / 2 - 1));
            }
            sqlList.add(sql);
          }
        }
        // Pages whose pairs all had count 0 send no query.
        if (sqlList.size() > 0) {
          List<Map<String, Object>> currentResult = query(rs, String.join(" union all ", sqlList));
          result.addAll(currentResult);
        }
      }

      return result;
    } catch (Exception e) {
      logger.error("tdengine_store查询middle异常, id:{},method:{},entityIds:{},customPropertyIds:{}, startTime:{}, endTime:{}"
        , rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
      return new ArrayList<>();
    }
  }

  public List<Map<String, Object>> last(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
    return getAggregationResult(rs, "last", entityIds, customPropertyIds, startTime, endTime);
  }

  public List<Map<String, Object>> count(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
    return getAggregationResult(rs, "count", entityIds, customPropertyIds, startTime, endTime);
  }

  public List<Map<String, Object>> spread(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
    return getAggregationResult(rs, "spread", entityIds, customPropertyIds, startTime, endTime);
  }

  /**
   * Counts distinct non-null values per entity and property inside [startTime, endTime). Sequence
   * mode runs one grouped query; struct mode builds one sub-select per property, each labelled
   * with its property id, joined with union all. Exceptions are logged and give an empty list.
   */
  public List<Map<String, Object>> discount(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
    if (Objects.isNull(rs) || rs.size() != 1) {
      logger.error("discount参数rs异常，期望单一记录");
      return new ArrayList<>();
    }
    try {
      String aggMode = rs.getStr("agg_mode");
      String dbName=rs.getStr("database");
      String tableName=rs.getStr("table_name");
      // The quoted ids replace entityIds, so the error log below shows them quoted.
      entityIds = entityIds.stream().map(bean -> "'" + bean + "'").collect(Collectors.toList());
      String entityIdsStr = String.join(",", entityIds);
      String sql = null;

      if ("sequence".equals(aggMode)) {
        List<String> customPropertyIdsWithChar = customPropertyIds.stream().map(bean -> "'" + bean + "'").collect(Collectors.toList());
        String customPropertyIdsStr = String.join(",", customPropertyIdsWithChar);

        sql = String.format(
          "select now() as time,count(`value`) as `value`,entity_id,custom_property_id from (\n" +
            "select distinct `value` as `value`,entity_id,custom_property_id from %s.`%s` where entity_id in (%s) and custom_property_id in(%s) and time >= %s  and time < %s and `value` is not null\n" +
            ") group by entity_id,custom_property_id",
          dbName,
          tableName,
          entityIdsStr,
          customPropertyIdsStr,
          startTime,
          endTime);
      }else if ("struct".equals(aggMode)) {
        List<String> sqlList = new ArrayList<>();
        for (String customPropertyId : customPropertyIds) {
          String sqlItem = String.format(
            "select now() as time,entity_id,count(`%s`) as `value`,'%s' as custom_property_id from (\n" +
              "select  DISTINCT(`entity_id`), `%s` from %s.`%s` where entity_id in (%s) and time >= %s  and time < %s\n" +
              " and `%s` is not null) group by entity_id",
            customPropertyId,
            customPropertyId,
            customPropertyId,
            dbName,
            tableName,
            entityIdsStr,
            startTime,
            endTime,
            customPropertyId,
            customPropertyId);
          sqlList.add(sqlItem);
        }
        sql = String.join(" union all ", sqlList);
      }

      List<Map<String, Object>> mapList = query(rs, sql);

      // The now() time from SQL is replaced by startTime, so every row is stamped with the start
      // of the window.
      for (Map<String, Object> map : mapList) {
        map.put("time", startTime);
      }
      return mapList;
    } catch (Exception e) {
      logger.error("tdengine_store查询discount异常, id:{},method:{},entityIds:{},customPropertyIds:{}, startTime:{}, endTime:{}"
        , rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
      return new ArrayList<>();
    }
  }

  /**
   * Splits each entity and property series into runs of equal consecutive values with
   * STATE_WINDOW, keeping the first time and value of each run; dealStateResult then adds each
   * run's duration. Each pair gets its own sub-query, all joined with union all and sent through
   * rs.call with the method name query. Unlike the other aggregations, it throws when rs is not a
   * single record and does not catch query errors. Any agg_mode other than sequence or struct
   * gives an empty list.
   */
  public List<Map<String, Object>> state(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
    if (Objects.isNull(rs) || rs.size() != 1) {
      throw new AppException("state参数rs异常，期望单一记录");
    }
    String dbName=rs.getStr("database");
    String tableName=rs.getStr("table_name");
    List<Map<String, Object>> result = new ArrayList<>();

    String aggMode = rs.getStr("agg_mode");
    if ("sequence".equals(aggMode)) {
      List<String> sqls = new ArrayList<>();
      for (String entityId : entityIds) {
        for (String customPropertyId : customPropertyIds) {
          // In sequence mode the window key joins entity, property and the value cast to text. The
          // combined id entity_custom is returned under custom_property_id for dealStateResult to
          // split.
          String sql = String.format("select first(time) as time,first(`value`) `value`,first(a) custom_property_id from(\n" +
              "\tselect *,CONCAT_WS(\" \",entity_id,custom_property_id,cast(`value` as binary(1024))) as concat_value,CONCAT_WS(\"_\",entity_id,custom_property_id) as a from %s.`%s` \n" +
              "\twhere entity_id ='%s' and custom_property_id ='%s' and time >= %s  and time < %s\n" +
              ") STATE_WINDOW (concat_value)",
            dbName,
            tableName,
            entityId,
            customPropertyId,
            startTime,
            endTime);
          sqls.add(sql);
        }
      }
      String sql = String.join(" union all ",
        sqls);
      List<Map<String, Object>> temps = (List<Map<String, Object>>) rs.call("query", new Object[]{sql});
      if (CollectionUtils.isEmpty(temps)) {
        return result;
      }
      dealStateResult(endTime, temps, result);
    }else if ("struct".equals(aggMode)) {
      List<String> sqls = new ArrayList<>();
      for (String entityId : entityIds) {
        for (String customPropertyId : customPropertyIds) {
          // In struct mode the property column, cast to text, is the window key, and pid joins
          // entity_id and the property id with an underscore.
          String sql = String.format("select first(time) as time,first(`value`) as `value`,first(pid) as custom_property_id from (\n" +
              "\tselect time,cast(`%s` as binary(1024)) as `%s`,CONCAT_WS('_',entity_id,\"%s\") as pid,`%s` as `value` from %s.`%s` where entity_id='%s' and  time>=%s and time<%s\n" +
              ") STATE_WINDOW (`%s`)",
            customPropertyId,
            customPropertyId,
            customPropertyId,
            customPropertyId,
            dbName,
            tableName,
            entityId,
            startTime,
            endTime,
            customPropertyId
          );
          sqls.add(sql);
        }
      }
      String sql = String.join(" union all ", sqls);
      List<Map<String, Object>> temps = (List<Map<String, Object>>) rs.call("query", new Object[]{sql});
      if (CollectionUtils.isEmpty(temps)) {
        return result;
      }
      dealStateResult(endTime, temps, result);
    }
    return result;
  }

  public List<Map<String, Object>> variance(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
    return getAggregationResult(rs, "variance", entityIds, customPropertyIds, startTime, endTime);
  }

  public List<Map<String, Object>> stddev(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
    return getAggregationResult(rs, "stddev", entityIds, customPropertyIds, startTime, endTime);
  }

  public List<Map<String, Object>> adjacentSum(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
    return getAdjacentResult(rs, AdjacentType.ADJACENT_SUM, entityIds, customPropertyIds, startTime, endTime);
  }

  public List<Map<String, Object>> adjacentDiff(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
    return getAdjacentResult(rs, AdjacentType.ADJACENT_DIFF, entityIds, customPropertyIds, startTime, endTime);
  }

  public List<Map<String, Object>> adjacentMulti(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
    return getAdjacentResult(rs, AdjacentType.ADJACENT_MULTI, entityIds, customPropertyIds, startTime, endTime);
  }

  public List<Map<String, Object>> adjacentDiffRate(RecordSet rs, List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
    return getAdjacentResult(rs, AdjacentType.ADJACENT_DIFF_RATE, entityIds, customPropertyIds, startTime, endTime);
  }

  /**
   * Groups runs by their combined id, sorts each group by time, and gives each run the time until
   * the next run starts, or until endTime for the last one. Example: runs starting at 0 and 60000
   * with endTime 100000 get durations 60000 and 40000. The combined id is split at the first
   * underscore into entity_id and custom_property_id, and ids without an underscore are dropped. A
   * time that is not a Timestamp throws IllegalArgumentException during the sort.
   */
  private void dealStateResult(Long endTime, List<Map<String, Object>> temps, List<Map<String, Object>> result) {
    Map<String, List<Map<String, Object>>> groupedTemps = temps.stream()
      .collect(Collectors.groupingBy(map -> (String) map.get("custom_property_id")));

    for (Map.Entry<String, List<Map<String, Object>>> entry : groupedTemps.entrySet()) {
      List<Map<String, Object>> mapList = entry.getValue();

      Comparator<Map<String, Object>> timestampComparator = (m1, m2) -> {
        Object time1 = m1.get("time");
        Object time2 = m2.get("time");

        if (time1 instanceof Timestamp && time2 instanceof Timestamp) {
          return ((Timestamp) time1).compareTo((Timestamp) time2);
        } else {
          // Handle unexpected data type
          throw new IllegalArgumentException("数据类型异常");
        }
      };
      Collections.sort(mapList, timestampComparator);

      for (int i = 0; i < mapList.size(); i++) {
        Map<String, Object> currentMap = mapList.get(i);

        long duration = 0;
        Timestamp currentTime = (Timestamp) currentMap.get("time");
        if (i < mapList.size() - 1) {
          Map<String, Object> nextMap = mapList.get(i + 1);
          Timestamp nextTime = (Timestamp) nextMap.get("time");
          duration = nextTime.getTime() - currentTime.getTime();
        } else {
          duration = endTime - currentTime.getTime();
        }

        String tempStr = (String) currentMap.get("custom_property_id");
        String[] parts = tempStr.split("_", 2);
        if (parts.length == 2) {
          String entityId = parts[0];
          String customPropertyId = parts[1];

          Object value = currentMap.get("value");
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
  }


  /**
   * Runs the SQL from getAggregationSql and stamps every result with startTime. Sequence rows
   * already carry entity_id, custom_property_id and value. Struct rows carry one column per
   * property and are pivoted: {entity_id: e1, temp: 3.0, hum: 40} becomes (e1, temp, 3.0) and (e1,
   * hum, 40). Any exception is logged and gives an empty list.
   */
  private List<Map<String, Object>> getAggregationResult(RecordSet rs, String method,
                                                         List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
    if (Objects.isNull(rs) || rs.size() != 1) {
      logger.error("getAggregationResult参数rs异常，期望单一记录");
      return new ArrayList<>();
    }
    try {
      String aggMode = rs.getStr("agg_mode");
      String dbName=rs.getStr("database");
      String tableName=rs.getStr("table_name");
      String sql = getAggregationSql(aggMode,dbName,tableName, method, "value", entityIds, customPropertyIds, startTime, endTime);
      List<Map<String, Object>> mapList = query(rs, sql);

      // Every column other than time and entity_id becomes its own row, named by its label.
      if ("struct".equals(aggMode)) {
        List<Map<String, Object>> resultMapList = new ArrayList<>();
        for (Map<String, Object> map : mapList) {
          String entityId = (String) map.get("entity_id");
          for (Map.Entry<String, Object> mapEntry : map.entrySet()) {
            String key = mapEntry.getKey();
            if ("time".equals(key) || "entity_id".equals(key)) {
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
      for (Map<String, Object> mapItem : mapList) {
        mapItem.put("time", startTime);
      }
      return mapList;
    } catch (Exception e) {
      logger.error("tdengine_store查询聚合异常, id:{},method:{},entityIds:{},customPropertyIds:{}, startTime:{}, endTime:{}"
        , rs.getIds(), entityIds, customPropertyIds, startTime, endTime, e);
      return new ArrayList<>();
    }
  }


  /**
   * In sequence mode the SQL is select first(time) as time, method(`value`) as `value`, entity_id,
   * custom_property_id ... group by entity_id, custom_property_id. It uses quoted id lists and the
   * half-open window time >= startTime and time < endTime, and excludes null values. Example: avg
   * over e1, e2 and p1 gives avg(`value`) with entity_id in('e1','e2') and custom_property_id in
   * ('p1'). Struct mode aggregates each property column under its own name, grouped by entity_id
   * only and without a null filter. Returns null when either list is empty; any other agg_mode
   * also leaves sql null.
   */
  private String getAggregationSql(String aggMode,String dbName,String tableName, String method, String field,
                                   List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
    if (Objects.isNull(entityIds) || entityIds.isEmpty()) {
      logger.warn("getAggregationSql实体ID列表不能为空");
      return null;
    } else if (Objects.isNull(customPropertyIds) || customPropertyIds.isEmpty()) {
      logger.warn("getAggregationSql属性ID列表不能为空");
      return null;
    }

    entityIds = entityIds.stream().map(bean -> "'" + bean + "'").collect(Collectors.toList());
    String entityIdsStr = String.join(",", entityIds);
    String sql=null;

    if("sequence".equals(aggMode)){
      String methodField = String.format("%s(`%s`)", method, field);
      if ("variance".equals(method)) {
        // 方差按标准差的平方计算
        methodField = String.format("(STDDEV(`%s`)*STDDEV(`%s`))", field, field);
      }
      customPropertyIds = customPropertyIds.stream().map(bean -> "'" + bean + "'").collect(Collectors.toList());
      String customPropertyIdsStr = String.join(",", customPropertyIds);
      sql = String.format("select first(time) as time,%s as `value`,entity_id,custom_property_id from %s.`%s` where entity_id in(%s) and custom_property_id in (%s) and time >= %s  and time < %s and `value` is not null group by entity_id,custom_property_id",
        methodField,
        dbName,
        tableName,
        entityIdsStr,
        customPropertyIdsStr,
        startTime,
        endTime);
    }else if("struct".equals(aggMode)) {
      if (!"variance".equals(method)) {
        customPropertyIds = customPropertyIds.stream().map(u -> String.format("%s(`%s`) as `%s`",method, u, u)).collect(Collectors.toList());
      }else {
        customPropertyIds = customPropertyIds.stream().map(u -> String.format("(STDDEV(%s) * STDDEV(%s)) as `%s`", u, u, u)).collect(Collectors.toList());
      }
      String customPropertyIdsStr = String.join(",", customPropertyIds);

      sql = String.format("select first(time) as time,entity_id,%s from %s.`%s` where entity_id in (%s) and time >= %s  and time < %s group by entity_id",
        customPropertyIdsStr,
        dbName,
        tableName,
        entityIdsStr,
        startTime,
        endTime);
    }
    return sql;
  }


  /**************TdEngine特有方法*************/

  @SDK.MethodService(name = "searchTables", description = "查询数据库表信息列表")
  public List<Object> searchTables(RecordSet rs, String dbConfigId, String database, String keyWord, Integer limit, Integer offset) throws SQLException {
    // Lists the super table names of one database from information_schema.ins_stables, using a
    // short-lived connection built from the iiot_db_config record with id dbConfigId. A keyword
    // becomes a second bind parameter wrapped as %keyword%. A null or zero limit means 100000, and
    // a null offset means 0. Names are gathered in a HashSet, so duplicates drop out and their
    // order is not kept. Every failure is rethrown as AppException, and the connection is closed
    // in finally.
    if(StringUtils.isBlank(dbConfigId)){
      throw new AppException("存储数据库配置ID不能为空");
    }
    List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config")
      .search(Filter.equal("id", dbConfigId), Collections.singletonList("*"),1,0,"");
    if (CollectionUtils.isEmpty(dbConfigMapList)) {
      throw new AppException("未找到相关数据库配置信息");
    }

    if (limit == null || limit == 0) {
      limit = 100000;
    }
    if (offset == null) {
      offset = 0;
    }

    Connection conn = null;
    Statement statement = null;
    try {
      Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
      conn=createTempConnection(dbConfigMap);

      String where="";
      if(StringUtils.isNotBlank(keyWord)){
        where=" AND stable_name like ?";
      }

      // database and the keyword are bound as parameters, while limit and offset are Integers
      // formatted into the text.
      String sql=String.format("select stable_name from `information_schema`.ins_stables where db_name = ? %s limit %s offset %s", where,limit, offset);
      PreparedStatement preparedStatement = conn.prepareStatement(sql);
      statement = preparedStatement;
      preparedStatement.setString(1, database);
      if(StringUtils.isNotBlank(keyWord)){
        preparedStatement.setString(2, "%" + keyWord + "%");
      }
      ResultSet resultSet = preparedStatement.executeQuery();
      List<Map<String, Object>> maps = processResult(resultSet);
      Set<Object> result = new HashSet<>();
      for (Map<String, Object> map : maps) {
        result.addAll(map.values());
      }
      return Arrays.asList(result.toArray());
    }catch (Exception e){
      throw new AppException("查询数据库表信息列表失败，详情："+e.getMessage(), e);
    }finally {
      if(!Objects.isNull(conn)){
        conn.close();
      }
      if(!Objects.isNull(statement)){
        statement.close();
      }
    }
  }

  /**
   * Works like searchTables but over ins_databases, with the keyword as the only bind parameter
   * and no paging. A LinkedHashSet keeps the server's order while removing duplicates.
   */
  @SDK.MethodService(name = "getDatabaseNames", description = "查询数据库名称列表")
  public List<Object> getDatabaseNames(RecordSet rs, String dbConfigId,String keyWord) throws SQLException {
    if(StringUtils.isBlank(dbConfigId)){
      throw new AppException("存储数据库配置ID不能为空");
    }
    List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config")
      .search(Filter.equal("id", dbConfigId), Collections.singletonList("*"),1,0,"");
    if (CollectionUtils.isEmpty(dbConfigMapList)) {
      throw new AppException("未找到相关数据库配置信息");
    }

    Connection conn = null;
    Statement statement = null;
    try {
      Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
      conn=createTempConnection(dbConfigMap);

      Set<Object> result=new LinkedHashSet<>();

      String where="";
      if(StringUtils.isNotBlank(keyWord)){
        where=" WHERE name like ?";
      }

      String sql=String.format("SELECT name FROM `information_schema`.`ins_databases` %s",where);
      PreparedStatement preparedStatement = conn.prepareStatement(sql);
      statement = preparedStatement;
      if(StringUtils.isNotBlank(keyWord)){
        preparedStatement.setString(1, "%" + keyWord + "%");
      }
      ResultSet resultSet = preparedStatement.executeQuery();
      List<Map<String, Object>> maps = processResult(resultSet);
      for (Map<String, Object> map : maps) {
        result.addAll(map.values());
      }
      return Arrays.asList(result.toArray());
    }catch (Exception e){
      throw new AppException("查询数据库表信息列表失败，详情："+e.getMessage(), e);
    }finally {
      if(!Objects.isNull(conn)){
        conn.close();
      }
      if(!Objects.isNull(statement)){
        statement.close();
      }
    }
  }

  /**
   * Runs DESCRIBE on database.table, both back-quoted by quoteIdentifier, and returns three parts.
   * data holds the described columns renamed by dealSchemaData; fields holds property descriptors
   * and columns holds table-column descriptors, both built from getColumns.
   */
  @SDK.MethodService(name = "getSchema", description = "查询表结构")
  public Map<String,Object> getSchema(RecordSet rs, String dbConfigId,String database, String tableName) throws SQLException {
    if(StringUtils.isBlank(dbConfigId)){
      throw new AppException("存储数据库配置ID不能为空");
    }
    List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config")
      .search(Filter.equal("id", dbConfigId), Collections.singletonList("*"),1,0,"");
    if (CollectionUtils.isEmpty(dbConfigMapList)) {
      throw new AppException("未找到相关数据库配置信息");
    }
    Connection conn = null;
    Statement statement = null;
    try {
      Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
      conn=createTempConnection(dbConfigMap);

      statement = conn.createStatement();
      String sql=String.format("describe %s.%s", quoteIdentifier(database),quoteIdentifier(tableName));
      ResultSet resultSet = statement.executeQuery(sql);
      List<Map<String, Object>> dbResultMapList=processResult(resultSet);
      List<Map<String, Object>> data=dealSchemaData(dbResultMapList);

      Map<String, Object> result=new HashMap<>();
      result.put("data",data);
      result.put("fields",getSchemaFieldsMap());
      result.put("columns",getSchemaColumnsMap());
      return result;
    }catch (Exception e){
      throw new AppException("查询表结构失败，详情："+e.getMessage(), e);
    }finally {
      if(!Objects.isNull(conn)){
        conn.close();
      }
      if(!Objects.isNull(statement)){
        statement.close();
      }
    }
  }

  /**
   * Wraps a name in back quotes and throws when it already contains one, so the name cannot end
   * the quoting early. A null name gives `null`.
   */
  private static String quoteIdentifier(String name) {
    if (name != null && name.indexOf('`') >= 0) {
      throw new AppException("名称不合法：" + name);
    }
    return "`" + name + "`";
  }

  /**
   * Backslashes are doubled before quotes are escaped; in the other order, the backslash added for
   * each quote would be doubled too. Example: a'b\c becomes a\'b\\c. null becomes the text null.
   */
  private static String escapeLiteral(Object value) {
    return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
  }

  /**
   * Renames DESCRIBE's field, note, type and length to information_schema-style keys. Only the
   * time column is marked not nullable and as key; other columns get empty strings. A null or
   * empty list is returned as it is.
   */
  private List<Map<String, Object>> dealSchemaData(List<Map<String, Object>> dbResultMapList) {
    if(CollectionUtils.isEmpty(dbResultMapList)){
      return dbResultMapList;
    }
    List<Map<String, Object>> result = new ArrayList<>();
    for (Map<String, Object> data : dbResultMapList) {
      Map<String, Object> map = new HashMap<>();
      String field=(String)data.get("field");
      map.put("COLUMN_NAME",field);
      map.put("COLUMN_COMMENT",data.get("note"));
      map.put("DATA_TYPE", data.get("type"));
      map.put("CHARACTER_MAXIMUM_LENGTH", data.get("length"));
      map.put("IS_NULLABLE", "time".equals(field)?"否":"");
      map.put("COLUMN_KEY", "time".equals(field)?"是":"");
      result.add(map);
    }
    return result;
  }

  /**
   * One descriptor per getColumns entry, in insertion order, with name taken from the key and
   * displayName from the label.
   */
  private List<Map<String, Object>> getSchemaColumnsMap() {
    Map<String, Object> columnMap = getColumns();

    List<Map<String, Object>> columnsMapList = new ArrayList<>();
    for (Map.Entry<String, Object> column : columnMap.entrySet()) {
      Map<String, Object> map = new HashMap<>();
      map.put("displayName",column.getValue());
      map.put("name", column.getKey());
      map.put("custom", "true");
      map.put("minWidth", "120");
      columnsMapList.add(map);
    }
    return columnsMapList;
  }

  /**
   * Keyed by column name; each entry describes a String property of iiot_data_query, with an id
   * such as iiot_tdstore.COLUMN_NAME@Property.
   */
  private Map<String, Object> getSchemaFieldsMap() {
    Map<String, Object> result= new HashMap<>();
    String appName = "iiot_tdstore";
    Map<String, Object> columnMap = getColumns();
    for (Map.Entry<String, Object> column : columnMap.entrySet()) {
      Map<String, Object> propertyMap = new HashMap<>();
      propertyMap.put("appName", appName);
      propertyMap.put("attrs", new HashMap<>());
      propertyMap.put("dataType", "String");
      propertyMap.put("display", true);
      propertyMap.put("displayName", column.getValue());
      propertyMap.put("id", String.format("%s.%s@Property", appName,column.getKey()));
      propertyMap.put("maxValue", 240);
      propertyMap.put("metaType", "Property");
      propertyMap.put("modelName", "iiot_data_query");
      propertyMap.put("modelType", "iiot_data_query");
      propertyMap.put("name", column.getKey());
      propertyMap.put("readonly", false);
      propertyMap.put("required", false);
      result.put(column.getKey(),propertyMap);
    }
    return result;
  }

  /**
   * A LinkedHashMap fixes the column order, and its keys must match those that dealSchemaData
   * writes.
   */
  private static Map<String, Object> getColumns() {
    Map<String,Object> columnMap = new LinkedHashMap<>();
    columnMap.put("COLUMN_NAME","字段名称");
    columnMap.put("COLUMN_COMMENT","字段描述");
    columnMap.put("DATA_TYPE","字段类型");
    columnMap.put("CHARACTER_MAXIMUM_LENGTH","字段长度");
    columnMap.put("IS_NULLABLE","是否可为空");
    columnMap.put("COLUMN_KEY","是否主键");
    return columnMap;
  }

  /**
   * Reads one page of rows through a short-lived connection. limit and offset are primitives, so
   * both are required. Failures are rethrown as AppException.
   */
  @SDK.MethodService(name = "preview", description = "预览某表数据")
  public List<Map<String, Object>> preview(RecordSet rs, String dbConfigId,String database, String tableName,int limit,int offset) throws SQLException {
    if(StringUtils.isBlank(dbConfigId)){
      throw new AppException("存储数据库配置ID不能为空");
    }
    List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config")
      .search(Filter.equal("id", dbConfigId), Collections.singletonList("*"),1,0,"");
    if (CollectionUtils.isEmpty(dbConfigMapList)) {
      throw new AppException("未找到相关数据库配置信息");
    }

    Connection conn = null;
    Statement statement = null;
    try {
      Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
      conn=createTempConnection(dbConfigMap);

      statement = conn.createStatement();
      String sql;
      sql=String.format("select * from %s.%s limit %s offset %s", quoteIdentifier(database),quoteIdentifier(tableName),limit,offset);
      ResultSet resultSet = statement.executeQuery(sql);
      return processResult(resultSet);
    }catch (Exception e){
      throw new AppException("预览某表数据失败，详情："+e.getMessage(), e);
    }finally {
      if(!Objects.isNull(conn)){
        conn.close();
      }
      if(!Objects.isNull(statement)){
        statement.close();
      }
    }
  }

  /**
   * Counts all rows of database.table. Returns 0 when no row comes back, and otherwise casts the
   * cnt column to Long.
   */
  @SDK.MethodService(name = "previewCount", description = "预览某表数据总数")
  public Long previewCount(RecordSet rs, String dbConfigId,String database, String tableName) throws SQLException {
    if(StringUtils.isBlank(dbConfigId)){
      throw new AppException("存储数据库配置ID不能为空");
    }
    List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config")
      .search(Filter.equal("id", dbConfigId), Collections.singletonList("*"),1,0,"");
    if (CollectionUtils.isEmpty(dbConfigMapList)) {
      throw new AppException("未找到相关数据库配置信息");
    }

    Connection conn = null;
    Statement statement = null;
    try {
      Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
      conn=createTempConnection(dbConfigMap);

      statement = conn.createStatement();
      String sql;
      sql=String.format("SELECT count(*) AS `cnt` FROM %s.%s", quoteIdentifier(database),quoteIdentifier(tableName));
      ResultSet resultSet = statement.executeQuery(sql);
      List<Map<String, Object>> resultMapList=processResult(resultSet);
      if(CollectionUtils.isEmpty(resultMapList)){
        return 0L;
      }
      return (Long) resultMapList.get(0).get("cnt");
    }catch (Exception e){
      throw new AppException("预览某表数据失败，详情："+e.getMessage(), e);
    }finally {
      if(!Objects.isNull(conn)){
        conn.close();
      }
      if(!Objects.isNull(statement)){
        statement.close();
      }
    }
  }

  /**
   * Wraps the caller's SQL as a sub-query: every semicolon is removed, paddingDatabase qualifies
   * tables with database, and the result becomes SELECT * FROM (sql) temp limit n offset m. Null
   * limit and offset default to 1000 and 0. Every failure is rethrown as AppException.
   */
  @SDK.MethodService(name = "customQuery", description = "自定义sql查询")
  public List<Map<String, Object>> customQuery(RecordSet rs, String dbConfigId, String database, String sql, Integer limit, Integer offset) throws SQLException {
    if(StringUtils.isBlank(dbConfigId)){
      throw new AppException("存储数据库配置ID不能为空");
    }
    List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config")
      .search(Filter.equal("id", dbConfigId), Collections.singletonList("*"),1,0,"");
    if (CollectionUtils.isEmpty(dbConfigMapList)) {
      throw new AppException("未找到相关数据库配置信息");
    }

    if(limit==null){
      limit=1000;
    }
    if(offset==null){
      offset=0;
    }

    Connection conn = null;
    Statement statement = null;
    try {
      // Removing the semicolons keeps the wrapped text a single statement inside the outer SELECT.
      sql=sql.replaceAll(";", "");
      sql=paddingDatabase(sql,database);
      Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
      conn=createTempConnection(dbConfigMap);
      statement = conn.createStatement();
      sql=String.format("SELECT * FROM (%s) temp limit %s offset %s", sql,limit,offset);

      ResultSet resultSet = statement.executeQuery(sql);
      return processResult(resultSet);
    }catch (Exception e){
      throw new AppException("预览某表数据失败，详情："+e.getMessage(), e);
    }finally {
      if(!Objects.isNull(conn)){
        conn.close();
      }
      if(!Objects.isNull(statement)){
        statement.close();
      }
    }
  }

  /**
   * Prepares the SQL the same way as customQuery, then wraps it as select count(*) `count` from
   * (sql). An empty result gives 0; otherwise the count column is cast to Long.
   */
  @SDK.MethodService(name = "customQueryCount", description = "自定义SQL查询数据总数")
  public Long customQueryCount(RecordSet rs, String dbConfigId,String database, String sql) throws SQLException {
    if(StringUtils.isBlank(dbConfigId)){
      throw new AppException("存储数据库配置ID不能为空");
    }
    List<Map<String, Object>> dbConfigMapList = rs.getMeta().get("iiot_db_config")
      .search(Filter.equal("id", dbConfigId), Collections.singletonList("*"),1,0,"");
    if (CollectionUtils.isEmpty(dbConfigMapList)) {
      throw new AppException("未找到相关数据库配置信息");
    }

    Connection conn = null;
    Statement statement = null;
    try {
      sql=sql.replaceAll(";", "");
      sql=paddingDatabase(sql,database);
      Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
      conn=createTempConnection(dbConfigMap);

      statement = conn.createStatement();
      sql=String.format("select count(*) `count` from (%s)", sql);
      ResultSet resultSet = statement.executeQuery(sql);
      List<Map<String, Object>> resultMapList=processResult(resultSet);
      if(CollectionUtils.isEmpty(resultMapList)){
        return 0L;
      }
      return (Long) resultMapList.get(0).get("count");
    }catch (Exception e){
      throw new AppException("自定义SQL查询数据总数失败，详情："+e.getMessage(), e);
    }finally {
      if(!Objects.isNull(conn)){
        conn.close();
      }
      if(!Objects.isNull(statement)){
        statement.close();
      }
    }
  }

  /**
   * Asks customQuery for one row more than 1000000, so it can tell whether the result was cut
   * without a separate count. When it was, a notice is stored through redis_utils under
   * iiot:tempmsg:exportToExcel:requestId with 120L as the third argument, and the list is cut to
   * 1000000 rows. The rows go to iiot_importexportexcel as one sheet, named 结果, in a file named by
   * the current epoch milliseconds. An empty result throws.
   */
  public void exportToExcel(RecordSet rs,String dbConfigId,String database, String sql, String requestId) throws SQLException {
    Integer max_limit=1000000;
    List<Map<String, Object>> queryMapList = customQuery(rs, dbConfigId, database, sql, max_limit+1, 0);
    if(CollectionUtils.isEmpty(queryMapList)){
      throw new AppException("未查询到相关数据");
    }
    if(queryMapList.size()>max_limit){
      RecordSet redisRs = rs.getMeta().get("redis_utils");
      String key = String.format("iiot:tempmsg:exportToExcel:%s",requestId);
      String msg="当前连接数据库类型，仅支持导出最新的100万条数据";
      redisRs.call("setString",new Object[]{key,msg,120L});
      queryMapList = queryMapList.stream().limit(max_limit).collect(Collectors.toList());
    }
    Map<String, List<Map<String, Object>>> exportDatas = new LinkedHashMap<>();
    exportDatas.put("结果", queryMapList);
    rs.getMeta().get("iiot_importexportexcel").call("fileExport", new Object[]{exportDatas,System.currentTimeMillis() + ".xlsx"});
  }


  /**
   * 验证sql，只允许查询语句且语句中必须带limit
   * 返回Tuple：true-校验通过；false-校验不通过，附带提示信息
   */
  private Tuple<Boolean,String> validateSql(String sql){
    if(sql==null||sql.trim().isEmpty()){
      return new Tuple<>(false,"sql不能为空");
    }
    // 仅允许查询
    Pattern pattern = Pattern.compile("^select",Pattern.CASE_INSENSITIVE);
    Matcher matcher = pattern.matcher(sql);
    if(!matcher.find()){
      return new Tuple<>(false,"请输入正确的select查询语句");
    }
    //必须包含limit
    Pattern pattern2 = Pattern.compile("limit",Pattern.CASE_INSENSITIVE);
    Matcher matcher2 = pattern2.matcher(sql);
    if(!matcher2.find()){
      return new Tuple<>(false,"查询语句未填写limit");
    }
    //不允许包含delete、update、drop、create
    String lowerCaseSql = sql.toLowerCase();
    if(lowerCaseSql.contains("delete")||lowerCaseSql.contains("update")||lowerCaseSql.contains("drop")||lowerCaseSql.contains("create")){
      return new Tuple<>(false,"禁止执行非查询类语句，请检查");
    }
    return new Tuple<>(true,"");
  }

  /**
   * 根据连接信息创建临时的Connection连接
   */
  private Connection createTempConnection(Map<String, Object> dbConfigMap){
    try{
      String connectType = MapUtils.getString(dbConfigMap, "connect_type");
      String username = MapUtils.getString(dbConfigMap, "username");
      String password = MapUtils.getString(dbConfigMap, "password");
      String connectUrl = null;

      if ("ip".equals(connectType)) {
        String ip = MapUtils.getString(dbConfigMap, "ip");
        // getIntValue turns a missing port into 0.
        int port = MapUtils.getIntValue(dbConfigMap, "port");
        String database = MapUtils.getString(dbConfigMap, "database");
        connectUrl = String.format("jdbc:TAOS-RS://%s:%d/%s", ip, port, database);
      } else if ("jdbc".equals(connectType) || StringUtils.isBlank(connectType)) {
        String url = MapUtils.getString(dbConfigMap, "url");
        String database = MapUtils.getString(dbConfigMap, "database");

        String dbName = getDbNameFromUrl(url);
        if (StringUtils.isNotBlank(dbName)) {
          connectUrl = url.substring(0, url.indexOf(dbName) + dbName.length());
        } else {
          connectUrl = StringUtils.isNotBlank(database) ? url + "/" + database : url;
        }
      } else {
        throw new AppException("不支持的connectType：" + connectType);
      }

      //加载驱动，执行实例化
      Class.forName("com.taosdata.jdbc.rs.RestfulDriver");
      //建立连接
      Properties connProps = new Properties();
      connProps.setProperty("dbname", "information_schema");
      connProps.setProperty("user", username);
      connProps.setProperty("password", password);
      connProps.setProperty("httpConnectTimeout", "10000");

      return DriverManager.getConnection(connectUrl, connProps);

    }catch (Exception e){
      throw new AppException("获取数据库连接失败："+e);
    }
  }

  /**
   * Combines each point with the previous value of the same entity and property through
   * AdjacentUtils.getAdjacent. Points are read in time order. The map of previous values is seeded
   * with the last value from the 30 days before startTime, so the first point in the window can
   * have a predecessor. Each result replaces the point's value, and the raw value becomes the new
   * previous one. Exceptions are logged and give an empty list.
   */
  private List<Map<String, Object>> getAdjacentResult(RecordSet rs, AdjacentType adjacentType,
                                                      List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
    if (Objects.isNull(rs) || rs.size() != 1) {
      logger.error("getAdjacentResult参数rs异常，期望单一记录， ids:{}", rs.getIds());
      return new ArrayList<>();
    }
    try {
      String aggMode = rs.getStr("agg_mode");
      // Holds db.`table`, because getAdjacentSql takes one table expression.
      String tableName = rs.getStr("database") + ".`" + rs.getStr("table_name") + "`";
      String sql = getAdjacentSql(aggMode, tableName, entityIds, customPropertyIds, startTime, endTime);
      List<Map<String, Object>> mapList = query(rs, sql);
      //计算与上一个点对应的值
      Map<String, Double> preCustomPropertyIdValue = new HashMap<>();
      // 30 * 24 * 60 * 60 = 2592000 fits in an int, and the final 1000L makes the product a long:
      // 2592000000 ms, a value that would overflow an int.
      Long beforeOneMonth = startTime - 30 * 24 * 60 * 60 * 1000L;
      List<Map<String, Object>> lastData = last(rs, entityIds, customPropertyIds, beforeOneMonth, startTime);
      if (lastData != null) {
        for (Map<String, Object> dataItem : lastData) {
          if (dataItem.get("value") == null) {
            continue;
          }
          // The key joins entity_id and custom_property_id with an underscore, the same form both
          // loops below use.
          String finalCustomPropertyId = dataItem.get("entity_id") + "_" + dataItem.get("custom_property_id");
          Double value = Double.parseDouble(dataItem.get("value").toString());
          preCustomPropertyIdValue.put(finalCustomPropertyId, value);
        }
      }
      if ("struct".equals(aggMode)) {
        List<Map<String, Object>> resultMapList = new ArrayList<>();
        for (Map<String, Object> map : mapList) {
          String entityId = (String) map.get("entity_id");
          Long timeByData = DateUtil.objToTimeMillis(map.get("time"));
          for (Map.Entry<String, Object> mapEntry : map.entrySet()) {
            String key = mapEntry.getKey();
            // Null or blank cells are skipped and leave the previous value as it was.
            // Double.parseDouble throws on non-numeric text, which ends in the catch.
            if ("time".equals(key) || "entity_id".equals(key) || mapEntry.getValue() == null || StringUtils.isBlank(mapEntry.getValue().toString())) {
              continue;
            }
            Double currentValue = Double.parseDouble(mapEntry.getValue().toString());
            String customPropertyId = entityId + "_" + key;
            Double value = AdjacentUtils.getAdjacent(adjacentType, preCustomPropertyIdValue.get(customPropertyId), currentValue);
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
      }

      List<Map<String, Object>> resultMapList = new ArrayList<>();
      for (Map<String, Object> mapItem : mapList) {
        // Sequence rows are modified in place: value becomes the adjacent result and time becomes
        // epoch milliseconds.
        if (mapItem.get("value") == null || StringUtils.isBlank(mapItem.get("value").toString())) {
          continue;
        }
        String custom_property_id = mapItem.get("entity_id") + "_" + mapItem.get("custom_property_id");
        Double currentValue = Double.parseDouble(mapItem.get("value").toString());
        Double value = AdjacentUtils.getAdjacent(adjacentType, preCustomPropertyIdValue.get(custom_property_id), currentValue);
        preCustomPropertyIdValue.put(custom_property_id, currentValue);
        mapItem.put("value", value);
        mapItem.put("time", DateUtil.objToTimeMillis(mapItem.get("time")));
        resultMapList.add(mapItem);
      }
      return resultMapList;
    } catch (Exception e) {
      logger.error("iiot_tdengine_store查询相邻值数据聚合异常, id:{},method:{},entityIds:{},customPropertyIds:{}, startTime:{}, endTime:{}"
        , rs.getIds(), adjacentType.getFunctionName(), entityIds, customPropertyIds, startTime, endTime, e);
      return new ArrayList<>();
    }
  }

  /**
   * Sequence mode selects raw time, entity_id, custom_property_id and value, with quoted id lists.
   * Struct mode selects time, entity_id and the property columns by name. Both use the window time
   * >= startTime and time < endTime and order by time, which the running previous value in
   * getAdjacentResult depends on. Returns null when either list is empty.
   */
  private String getAdjacentSql(String aggMode, String tableName,
                                List<String> entityIds, List<String> customPropertyIds, Long startTime, Long endTime) {
    if (Objects.isNull(entityIds) || entityIds.isEmpty()) {
      logger.warn("getAdjacentSql实体ID列表不能为空");
      return null;
    } else if (Objects.isNull(customPropertyIds) || customPropertyIds.isEmpty()) {
      logger.warn("getAdjacentSql属性ID列表不能为空");
      return null;
    }
    String sql = null;
    String entityIdsStr = entityIds.stream().map(bean -> "'" + bean + "'").collect(Collectors.joining(","));
    if ("sequence".equals(aggMode)) {
      sql = String.format(
        "select time,entity_id, custom_property_id, value from %s where entity_id in (%s) and custom_property_id in (%s) and time >= %s  and time < %s order by time",
        tableName,
        entityIdsStr,
        customPropertyIds.stream().map(bean -> "'" + bean + "'").collect(Collectors.joining(",")),
        startTime,
        endTime);
    } else if ("struct".equals(aggMode)) {
      String customPropertyIdsStr = String.join(",", customPropertyIds);
      sql = String.format("select time,entity_id,%s from %s where entity_id in (%s) and time >= %s  and time < %s order by time",
        customPropertyIdsStr,
        tableName,
        entityIdsStr,
        startTime,
        endTime);
    }
    return sql;
  }

  private String getDbNameFromUrl(String url) {
    Pattern pattern = Pattern.compile("jdbc:(?<db>[\\w-]+):.*((//)|@)(?<host>.+):(?<port>\\d+)(/|(;DatabaseName=)|:)(?<dbName>\\w+)\\??");
    Matcher matcher = pattern.matcher(url);
    if (matcher.find()) {
      return matcher.group("dbName");
    }
    logger.error("Invalid JDBC URL format.");
    return null;
  }

  private String getDbName(Map<String, Object> dbConfigMap) {
    String connectType = MapUtils.getString(dbConfigMap, "connect_type");
    if ("ip".equals(connectType) || StringUtils.isBlank(connectType)) {
      return MapUtils.getString(dbConfigMap, "database");
    } else if ("jdbc".equals(connectType)) {
      String url = MapUtils.getString(dbConfigMap, "url");
      return getDbNameFromUrl(url);
    } else {
      throw new AppException("不支持的connectType：" + connectType);
    }
  }

  /**
   * 处理单库查询，sql中存在database.table，匹配后无处理，否则前拼接database名称
   */
  private String paddingDatabase(String sql, String database) {
    // Relies on TDStoreConstant.PATTERN_DATABASE_TABLE, whose groups are read as keyword, database
    // and table. When the database group is blank, the match becomes the keyword, a space,
    // database, a dot and the table; otherwise it is left as matched. The replacement text goes
    // through appendReplacement, where $ and backslash are special.
    StringBuffer modifiedSql = new StringBuffer();
    Matcher matcher = TDStoreConstant.PATTERN_DATABASE_TABLE.matcher(sql);
    while (matcher.find()) {
      String keyword = matcher.group(1);
      String dbName = matcher.group(2);
      String tableName = matcher.group(3);
      String replacement;
      if (StringUtils.isBlank(dbName)) {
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
