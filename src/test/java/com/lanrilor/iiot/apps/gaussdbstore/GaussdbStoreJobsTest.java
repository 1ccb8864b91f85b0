/*
 * Runs the shared SQL store jobs of SqlStoreJobs against the GaussDB store by filling in their
 * hooks: the store and JDBC model names, a URL with currentSchema on the relay at a fixed port,
 * the gs_ schema prefix, the schema-listing service and the local config ID. Its own test checks
 * what startup did to the system database record and to the type registry.
 */
package com.lanrilor.iiot.apps.gaussdbstore;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import org.junit.jupiter.api.Test;
import support.SqlStoreJobs;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The jobs of the GaussDB store, through the GaussDB driver and the GaussDB stand-in the host starts. */
class GaussdbStoreJobsTest extends SqlStoreJobs {
    private static final String RELAY = "jdbc:gaussdb://127.0.0.1:55433/iiot";

    @Override
    protected String storeModel() {
        return "iiot_gaussdb_store";
    }

    @Override
    protected String url(String schema) {
        return RELAY + "?currentSchema=" + schema;
    }

    @Override
    protected String schemaPrefix() {
        return "gs_";
    }

    @Override
    protected String schemasService() {
        return "getGaussdbSchemas";
    }

    @Override
    protected String dbConfigId() {
        return "gaussdb_local";
    }

    @Override
    protected String jdbcModel() {
        return "iiot_gaussdb_jdbc_model";
    }

    @Test
    void startUpRewritesTheSystemDatabaseAndRegistersTheType() {
        // These checks run before the explicit startUp call, so they read the state the test
        // starts with; the URL must carry currentSchema=public and the record must not be marked
        // deleted.
        RecordSet system = meta.get("iiot_db_config", "sys_gaussdb");
        assertEquals(RELAY + "?currentSchema=public", system.getStr("url"));
        assertEquals("jdbc", system.getStr("connect_type"));
        assertEquals("iiot", system.getStr("username"));
        assertEquals(false, system.get("is_delete"));
        assertEquals("jdbc", meta.get("iiot_db_config", "gaussdb_local").getStr("connect_type"));
        meta.get("iiot_gaussdb_startup").call("startUp");
        // After startUp there must be exactly one Gaussdb type row, mapped to iiot_gaussdb, and
        // the store's monitor record must hold the success status text.
        List<Map<String, Object>> types = meta.get("iiot_db_config_type").search(Filter.equal("db_type_key", "Gaussdb"),
                Collections.singletonList("*"), 10, 0, "");
        assertEquals(1, types.size());
        assertEquals("iiot_gaussdb", types.get(0).get("db_type_value"));
        assertEquals("执行成功", meta.get("iiot_base_monitor", "iiot_gaussdb_store").getStr("status"));
    }
}
