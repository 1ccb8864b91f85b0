package com.huawei.gaussdb.jdbc.core;

import com.huawei.gaussdb.jdbc.PGProperty;
import com.huawei.gaussdb.jdbc.core.tenant.TenantConnectionFactoryImpl;
import com.huawei.gaussdb.jdbc.core.v3.ConnectionFactoryImpl;
import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;
import com.huawei.gaussdb.jdbc.tenant.TenantUtil;
import com.huawei.gaussdb.jdbc.util.ExceptionUtil;
import com.huawei.gaussdb.jdbc.util.GT;
import com.huawei.gaussdb.jdbc.util.HostSpec;
import com.huawei.gaussdb.jdbc.util.PSQLException;
import com.huawei.gaussdb.jdbc.util.PSQLState;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Handles protocol-specific connection setup.
 */
public abstract class ConnectionFactory {
    private static Log LOGGER = Logger.getLogger(ConnectionFactory.class.getName());

    private static final String PROTOCOL_VERSION_1_STR = "1";
    private static final String PROTOCOL_VERSION_3_STR = "3";

    /**
     * Establishes and initializes a new connection.
     *
     * @param hostSpecs    host spec
     * @param user         the user
     * @param database     the database
     * @param info         the connection properties
     * @return a new QueryExecutor instance
     * @throws SQLException if the connection could not be established.
     */
    public static QueryExecutor openConnection(
            HostSpec[] hostSpecs, String user, String database, Properties info)
            throws SQLException {
        // An absent or empty password is rejected before any connection attempt, but only when SSL
        // is off: ssl is false and sslmode is absent or "disable". Any other sslmode value, or
        // ssl=true, lets the attempt continue without a password.
        String password = PGProperty.PASSWORD.get(info);
        if (password == null || password.isEmpty()) {
            String sslMode = PGProperty.SSL_MODE.get(info);
            if (!PGProperty.SSL.getBoolean(info) && (sslMode == null || "disable".equalsIgnoreCase(sslMode))) {
                LOGGER.error("The server requested password-based authentication, but no password was provided.");
                throw new PSQLException(GT.tr("CONNECTION_REJECTED_WITH_NO_PASSWORD"),
                        PSQLState.CONNECTION_REJECTED);
            }
        }

        String protoName = PGProperty.PROTOCOL_VERSION.get(info);
        // Only an unset, empty, "1" or "3" protocol version is accepted. Any other value goes
        // straight to the error below.
        if (protoName == null || protoName.isEmpty()
                || PROTOCOL_VERSION_1_STR.equals(protoName)
                || PROTOCOL_VERSION_3_STR.equals(protoName)) {
            // tenant mode uses its own connection factory implementation
            ConnectionFactory connectionFactory = TenantUtil.isTenantMode(info)
                    ? new TenantConnectionFactoryImpl() : new ConnectionFactoryImpl();
            QueryExecutor queryExecutor = connectionFactory.openConnectionImpl(hostSpecs, user, database, info);

            // A null executor from the implementation also falls through to the protocol error.
            // The message then names the requested version even though that version was accepted.
            if (queryExecutor != null) {
                return queryExecutor;
            }
        }
        ExceptionUtil.logAndThrowPSQLException(new PSQLException(
                GT.tr("PROTOCOL_OF_CONNECTION_INVALID", protoName),
                PSQLState.CONNECTION_UNABLE_TO_CONNECT));
        return null;
    }

    /**
     * Implementation of {@link #openConnection} for a given protocol version.
     * @param oldQueryExecutor the old query executor
     * @param hostSpecs host specs
     * @param user the user
     * @param database the database
     * @param info the connection properties
     * @return implementation specific newly authenticated QueryExecutor
     * @throws SQLException if the connection could not be established.
     */
    public abstract QueryExecutor openConnectionImpl(QueryExecutor oldQueryExecutor, HostSpec[] hostSpecs,
        String user, String database, Properties info) throws SQLException;

    /**
     * Implementation of {@link #openConnection} for a given protocol version.
     *
     * @param hostSpecs host specs
     * @param user      the user
     * @param database  the database
     * @param info      the connection properties
     * @return implementation specific newly authenticated QueryExecutor
     * @throws SQLException if the connection could not be established.
     */
    public abstract QueryExecutor openConnectionImpl(HostSpec[] hostSpecs, String user, String database,
        Properties info) throws SQLException;

    /**
     * Accepts null. A close failure is only logged at info level and never rethrown, so the
     * caller's own failure is the one that propagates.
     */
    protected void closeStream(PGStream newStream) {
        if (newStream != null) {
            try {
                newStream.close();
            } catch (IOException ioe) {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("Catch IOException on close.", ioe);
                }
            }
        }
    }
}
