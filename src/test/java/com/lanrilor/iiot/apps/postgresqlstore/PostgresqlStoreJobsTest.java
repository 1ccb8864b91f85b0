/*
 * Runs the shared SQL store jobs against the PostgreSQL store on the test PostgreSQL server, with
 * the same hooks as the GaussDB variant plus two more: completeConnection marks connection maps as
 * jdbc, and onPlatformDatabase points the platform data source at this server while a job runs.
 * Its own tests check where init takes the schema from and whether connecting by host and port
 * works.
 */
package com.lanrilor.iiot.apps.postgresqlstore;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.utils.Tuple;
import org.junit.jupiter.api.Test;
import support.SqlStoreJobs;
import support.TestServers;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static support.Rows.map;

/** The jobs of the PostgreSQL store, on the PostgreSQL of stubs/servers.sh. */
class PostgresqlStoreJobsTest extends SqlStoreJobs {
    private static final String PG = "jdbc:postgresql://" + TestServers.PG_HOST + ":" + TestServers.PG_PORT + "/" + TestServers.PG_DB;
    private static final String IP_PORT = TestServers.PG_HOST + ":" + TestServers.PG_PORT;

    @Override
    protected String storeModel() {
        return "iiot_postgresql_store";
    }

    @Override
    protected String url(String schema) {
        return PG + "?currentSchema=" + schema;
    }

    @Override
    protected String schemaPrefix() {
        return "ps_";
    }

    @Override
    protected String schemasService() {
        return "getpgsqlSchemas";
    }

    @Override
    protected String dbConfigId() {
        return "pgsql_local";
    }

    @Override
    protected String jdbcModel() {
        return "iiot_postgresql_jdbc_model";
    }

    @Override
    protected void completeConnection(Map<String, Object> connection) {
        // Every connection map handed here gets connect_type jdbc.
        connection.put("connect_type", "jdbc");
    }

    @Override
    protected void onPlatformDatabase(Runnable job) {
        // The property exists only while the job runs and is cleared in finally even when the job
        // fails, so later tests see no platform URL; a value set before is not restored.
        System.setProperty("iiot.datasource.url", PG + "?currentSchema=public");
        try {
            job.run();
        } finally {
            System.clearProperty("iiot.datasource.url");
        }
    }

    @Test
    void initTakesTheSchemaFromTheRecordTheUrlOrTheDatabase() throws SQLException {
        // Dropping first removes leftovers of an earlier run, so each store's schema has to be
        // made by init.
        dropSchemas();
        Map<String, Object> plain = storeRecord("ps_plain", "plain_t", "sequence", map("value", "Double"), map("entity_id", "String"));
        // The URL names no currentSchema, so the schema is expected to be the database name.
        plain.put("url", PG);
        Map<String, Object> named = storeRecord("ps_named_store", "named_t", "sequence", map("value", "Double"), map("entity_id", "String"));
        // Here the URL names public, but schema_name ps_named is expected to win.
        named.put("url", url("public"));
        named.put("schema_name", "ps_named");
        // An ip connection has no URL, so schema ps_ip comes from the record.
        Map<String, Object> ip = map("id", "ps_ip_store", "connect_type", "ip", "ip_port", IP_PORT, "database", TestServers.PG_DB,
                "schema_name", "ps_ip", "username", TestServers.PG_USER, "password", TestServers.PG_PASSWORD,
                "table_name", "ip_t", "agg_mode", "sequence", "table_fields", map("value", "Double"), "table_tags", map("entity_id", "String"));
        // Each row holds the store ID, the expected schema_name, and the table init must create in
        // that schema.
        String[][] expected = {{"ps_plain", TestServers.PG_DB, "plain_t"}, {"ps_named_store", "ps_named", "named_t"}, {"ps_ip_store", "ps_ip", "ip_t"}};
        for (Map<String, Object> record : new Map[]{plain, named, ip}) {
            meta.get(storeModel()).call("init", record);
        }
        for (String[] store : expected) {
            RecordSet rs = meta.get(storeModel(), store[0]);
            assertEquals(store[1], rs.getStr("schema_name"), store[0]);
            // existsTable looks for the table in that database and schema, and the store ID is the
            // failure message.
            assertTrue(rs.<Boolean>call("existsTable", TestServers.PG_DB, store[1], store[2]), store[0]);
        }
        dropSchemas();
    }

    /** The schema named after the database would come first on the search path of every later connection. */
    private static void dropSchemas() throws SQLException {
        try (Connection c = DriverManager.getConnection(TestServers.pgUrl(), TestServers.PG_USER, TestServers.PG_PASSWORD);
             Statement st = c.createStatement()) {
            st.execute("drop schema if exists " + TestServers.PG_DB + " cascade");
            st.execute("drop schema if exists ps_named cascade");
            st.execute("drop schema if exists ps_ip cascade");
        }
    }

    @Test
    void testConnectionByIp() {
        // item1 is the outcome and item2 the text shown when it fails.
        Tuple<Boolean, String> result = seq().call("testConnection", map("connect_type", "ip", "ip_port", IP_PORT,
                "database", TestServers.PG_DB, "username", TestServers.PG_USER, "password", TestServers.PG_PASSWORD));
        assertTrue(result.getItem1(), result.getItem2());
    }
}
