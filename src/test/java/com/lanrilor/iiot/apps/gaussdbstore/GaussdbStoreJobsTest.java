package com.lanrilor.iiot.apps.gaussdbstore;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import org.junit.jupiter.api.Test;
import support.SqlStoreJobs;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs G0-G8 of the GaussDB store, through the GaussDB driver and the GaussDB stand-in the host starts. */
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

    @Test
    void g0StartUpRewritesTheSystemDatabaseAndRegistersTheType() {
        RecordSet system = meta.get("iiot_db_config", "sys_gaussdb");
        assertEquals(RELAY + "?currentSchema=public", system.getStr("url"));
        assertEquals("jdbc", system.getStr("connect_type"));
        assertEquals("iiot", system.getStr("username"));
        assertEquals(false, system.get("is_delete"));
        assertEquals("jdbc", meta.get("iiot_db_config", "gaussdb_local").getStr("connect_type"));
        meta.get("iiot_gaussdb_startup").call("startUp");
        List<Map<String, Object>> types = meta.get("iiot_db_config_type").search(Filter.equal("db_type_key", "Gaussdb"),
                Collections.singletonList("*"), 10, 0, "");
        assertEquals(1, types.size());
        assertEquals("iiot_gaussdb", types.get(0).get("db_type_value"));
        assertEquals("执行成功", meta.get("iiot_base_monitor", "iiot_gaussdb_store").getStr("status"));
    }

    @Test
    void g8PlatformTablesThroughTheJdbcModel() {
        RecordSet jdbc = meta.get("iiot_gaussdb_jdbc_model");
        jdbc.call("dropTable", "g8_items");
        assertTrue(jdbc.<Boolean>call("createTable", "g8_items", map("name", map("type", "String"), "n", map("type", "Integer"))));
        assertTrue(jdbc.<Boolean>call("updateTable", "g8_items", map("flag", map("type", "Boolean"), "extra", map("type", "Long"))));
        assertTrue(jdbc.<Boolean>call("dropColumns", "g8_items", List.of("extra", "none")));
        RecordSet created = jdbc.call("createData", "g8_items", List.of(map("name", "a", "n", 1, "flag", true),
                map("id", "b-id", "name", "b", "n", 2, "flag", false)));
        assertEquals(2, created.size());
        assertEquals("b-id", created.getIds()[1]);
        jdbc.browse("b-id").call("updateData", "g8_items", map("n", 20));
        List<Map<String, Object>> rows = jdbc.call("searchData", "g8_items", new Filter("n", ">", 1), null, 10, 0, "n desc");
        assertEquals(List.of("b"), column(rows, "name"));
        assertEquals(20, ((Number) rows.get(0).get("n")).intValue());
        assertEquals(2L, (long) jdbc.call("countData", "g8_items", new Filter("name", "in", List.of("a", "b"))));
        created.call("deleteData", "g8_items");
        assertEquals(0L, (long) jdbc.call("countData", "g8_items", null));
        jdbc.call("dropTable", "g8_items");
        assertThrows(AppException.class, () -> jdbc.call("countData", "g8_items", null));
    }
}
