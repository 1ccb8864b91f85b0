/*
 * Runs when the application starts. It registers with iiot_base_monitor, fills the shared
 * GaussdbStoreConstant fields (app name, run mode, service and replica names), and syncs the
 * system GaussDB row in iiot_db_config from dbcp.properties. It then sets connect_type on GaussDB
 * rows that have none and makes sure a "Gaussdb" entry exists in iiot_db_config_type. Finally it
 * reports success, or failure with the exception message, back to the monitor; stop does nothing.
 */
package com.lanrilor.iiot.apps.gaussdbstore.model;

import com.lanrilor.iiot.apps.gaussdbstore.common.AppUtil;
import com.lanrilor.iiot.apps.gaussdbstore.common.GaussdbStoreConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_gaussdb_startup", parent = "iiot_cache_model", type = Model.ModelType.Data, displayName = "IDB工业数据库存储操作")
public class Startup extends BaseModel<Startup> {

    private static final Logger logger = LoggerFactory.getLogger(Startup.class);

    /**
     * Steps run in the order written; an exception in any step outside the dictionary block skips
     * every later step and goes straight to the failure report.
     */
    public void startUp(RecordSet rs) {
        try {
            rs.getMeta().get("iiot_base_monitor", new String[0])
                    .call("initApp", new Object[]{"iiot_gaussdb_store"});

            GaussdbStoreConstant.CURRENT_APP_NAME = AppUtil.getAppName(rs);
            // The run mode comes from engine.run.mode and defaults to "SINGLE" when unset.
            GaussdbStoreConstant.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode", "SINGLE");
            // The replica name is first set to the host name; outside distributed mode the else
            // branch overwrites it with "server", so this order matters.
            GaussdbStoreConstant.CURRENT_REPLICA_NAME = AppUtil.getHostName();
            // Any run mode containing "distributed", in any letter case, takes the service name
            // from ApiProxy.
            if (GaussdbStoreConstant.DEPLOYMENT.toLowerCase().contains("distributed")) {
                GaussdbStoreConstant.CURRENT_SERVICE_NAME = (String) rs.getMeta().get("ApiProxy", new String[0])
                        .call("getCurServiceName", new Object[0]);
            } else {
                GaussdbStoreConstant.CURRENT_SERVICE_NAME = "server";
                GaussdbStoreConstant.CURRENT_REPLICA_NAME = "server";
            }

            //更新内置数据库的IP、端口、账号等信息（从配置文件中读取）
            RecordSet dbRs = rs.getMeta().get("iiot_db_config", new String[0]).find(
                    Filter.AND(Filter.equal("type", "iiot_gaussdb"), Filter.equal("is_sys_db", true)), 1, 0, "");
            // The query asks for at most one row, so at most one system database entry is updated.
            if (!Objects.isNull(dbRs) && dbRs.any()){
                logger.info("gaussdb数据存储更新系统数据库信息");
                //读取连接池配置文件
                Properties dbcpProperties = ConfigUtils.load("dbcp.properties");
                final String myUrl = dbcpProperties.getProperty("url");
                final String myUser = dbcpProperties.getProperty("username");
                final String myPassword = dbcpProperties.getProperty("password");
                // With no URL configured, the existing row only has is_delete reset to false; its
                // connection fields are left as they are.
                if (StringUtils.isNotBlank(myUrl)) {
                    // The shared pattern must provide the named groups host, port, database and
                    // schema; find accepts a match anywhere in the URL.
                    Matcher matcher = GaussdbStoreConstant.GAUSSDB_JDBC_URL_PATTERN.matcher(myUrl);
                    if (matcher.find()) {
                        final String myHost = matcher.group("host");
                        final String myPort = matcher.group("port");
                        final String myDatabase = matcher.group("database");
                        final String mySchema = matcher.group("schema");
                        dbRs.update(new HashMap<String,Object>(){{
                            put("type", "iiot_gaussdb");
                            put("connect_type", "jdbc");
                            // The URL is rebuilt from the four parsed parts, so other parameters
                            // in the configured URL are not carried over.
                            put("url", String.format("jdbc:gaussdb://%s:%s/%s?currentSchema=%s", myHost, myPort, myDatabase, mySchema));
                            put("ip", myHost);
                            put("port", myPort);
                            put("database", myDatabase);
                            put("schema_name", mySchema);
                            put("username", myUser);
                            put("password", myPassword);
                            put("is_delete", false);
                        }});
                    } else {
                        // When the URL does not parse, the row is left untouched, is_delete
                        // included.
                        logger.error("从配置文件解析【{}】更新数据库信息至数据库管理失败", myUrl);
                    }
                } else {
                    //将已有系统数据库标记为未删除
                    dbRs.update(new HashMap<String,Object>(){{
                        put("is_delete", false);
                    }});
                }
            }

            //修复原有的数据存储的配置项
            final RecordSet dbConfigRs = rs.getMeta().get("iiot_db_config", new String[0]);
            // Finds GaussDB rows with no connect_type, fetching only their ids and at most 10000;
            // rows past that limit are not updated in this run.
            List<Map<String, Object>> dbConfigList = dbConfigRs.search(Filter.AND(
                    Filter.equal("type", "iiot_gaussdb"), Filter.equalNull("connect_type")),
                    Collections.singletonList("id"), 10000, 0, "");
            if (CollectionUtils.isNotEmpty(dbConfigList)) {
                List<String> dbConfigIds = dbConfigList.stream().map(map -> MapUtils.getString(map, "id")).collect(Collectors.toList());
                // Every matched row gets connect_type "jdbc" in one update.
                dbConfigRs.browse(dbConfigIds).update(new HashMap<String,Object>(){{
                    put("connect_type", "jdbc");
                }});
            }

            //创建字典映射
            String dbTypeKey ="Gaussdb";
            String dbTypeValue ="iiot_gaussdb";
            // Wrapped in its own try so a failure here is only logged and does not mark startup as
            // failed.
            try {
                List<Map<String, Object>> dbConfigTypeResult = (List) rs.getMeta().get("iiot_db_config_type", new String[0])
                        .callSuper(null, "search", new Object[]{Filter.equal("db_type_key", dbTypeKey), Collections.singletonList("id"), 1, 0, ""});
                // The entry is created only when no row with key "Gaussdb" exists, so repeated
                // startups do not add duplicates.
                if (CollectionUtils.isEmpty(dbConfigTypeResult)) {
                    rs.getMeta().get("iiot_db_config_type", new String[0]).create(new HashMap<String,Object>(){{
                        put("db_type_key", dbTypeKey);
                        put("db_type_value", dbTypeValue);
                    }});
                }
            } catch (Exception e) {
                logger.error("iiot_db_config_type模型注册失败：", e);
            }

            // Reached only when every earlier step finished without an exception.
            rs.getMeta().get("iiot_base_monitor", new String[0])
                    .call("updateAppStartupStatus", new Object[]{"iiot_gaussdb_store", "执行成功", ""});
        } catch (Exception e) {
            logger.error("gaussdb存储服务，启动事件异常", e);
            rs.getMeta().get("iiot_base_monitor", new String[0])
                    .call("updateAppStartupStatus", new Object[]{"iiot_gaussdb_store", "执行失败", e.getMessage()});
        }
    }

    public void stop(RecordSet rs) {
    }
}
