/*
 * Supplies the test server settings, read from system properties with defaults, and builds the
 * PostgreSQL JDBC URL. It also makes a GaussdbRelay lazily and shares it among all callers, and
 * gaussUrl addresses a relay on the loopback address.
 */
package support;

import stubs.gaussdb.GaussdbRelay;

import java.io.IOException;
import java.io.UncheckedIOException;

/** Where the servers of stubs/servers.sh are, and the GaussDB stand-in started in-process over them. */
public final class TestServers {
    public static final String PG_HOST = System.getProperty("pg.host", "127.0.0.1");
    /**
     * A pg.port value that is not a number falls back to 55432.
     */
    public static final int PG_PORT = Integer.getInteger("pg.port", 55432);
    public static final String PG_DB = System.getProperty("pg.database", "iiot");
    public static final String PG_USER = System.getProperty("pg.user", "iiot");
    public static final String PG_PASSWORD = System.getProperty("pg.password", "iiot123");

    private static GaussdbRelay relay;

    private TestServers() {
    }

    /** A GaussDB relay in B compatibility, shared by the tests. */
    public static synchronized GaussdbRelay relay() {
        // The method is synchronized, so concurrent first callers still create only one relay.
        if (relay == null) {
            relay = newRelay("B", null);
        }
        return relay;
    }

    public static GaussdbRelay newRelay(String compatibility, Integer workingVersionNum) {
        try {
            return new GaussdbRelay(0, PG_HOST, PG_PORT, compatibility, workingVersionNum);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String gaussUrl(GaussdbRelay relay, String query) {
        // The host is always loopback, not PG_HOST, and a null query adds no question mark.
        return "jdbc:gaussdb://127.0.0.1:" + relay.getPort() + "/" + PG_DB + (query == null ? "" : "?" + query);
    }

    public static String pgUrl() {
        return "jdbc:postgresql://" + PG_HOST + ":" + PG_PORT + "/" + PG_DB;
    }
}
