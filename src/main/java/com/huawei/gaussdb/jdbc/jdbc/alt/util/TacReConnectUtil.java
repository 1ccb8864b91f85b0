/*
 * Collects and restores session state for reconnection. It reads a session's user-level GUC
 * settings and advisory locks from catalog views and turns each raw result row into GucParam or
 * AdvisoryLock objects. It also writes saved GUC settings back through a query executor, releases
 * locks held by a set of connections, and asks the server whether a session can be migrated. Rows
 * arrive as arrays of byte columns and are decoded with the executor's encoding, one column at a
 * time in the order the SELECT lists them. The PGConnection-based queries swallow SQL errors and
 * return empty lists, while the executor-based ones let them propagate.
 */
package com.huawei.gaussdb.jdbc.jdbc.alt.util;

import com.huawei.gaussdb.jdbc.PGConnection;
import com.huawei.gaussdb.jdbc.core.QueryExecutor;
import com.huawei.gaussdb.jdbc.core.SetupQueryRunner;
import com.huawei.gaussdb.jdbc.enums.CloudNativeNotSupportEnum;
import com.huawei.gaussdb.jdbc.jdbc.alt.reset.AdvisoryLock;
import com.huawei.gaussdb.jdbc.jdbc.alt.reset.GucParam;
import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;
import com.huawei.gaussdb.jdbc.util.ExceptionUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Re-connect Util
 *
 */
public class TacReConnectUtil {
    private static Log LOGGER = Logger.getLogger(TacReConnectUtil.class.getName());

    /**
     * query user-defined GUC params, context = 'user', source = 'session'
     *
     */
    private static final String QUERY_GUC_PARAM =
            "select name,setting,vartype from pg_catalog.pg_settings where context = 'user' and source = 'session'";

    /**
     * query advisory locks, locktype = 'advisory'
     *
     */
    private static final String QUERY_ADVISORY_LOCK =
            "select sessionid, classid, objid, mode from pg_catalog.pg_locks where locktype='advisory'";

    /**
     * query the session's user-defined GUC params
     *
     * @param pgConnection connection to query
     * @return List<GucParam>, empty on failure
     */
    public static List<GucParam> queryGUCParams(PGConnection pgConnection) {
        // Any SQLException from running the query ends here with an empty list, so callers can't
        // tell "no session settings" from "query failed".
        try {
            List<byte[][]> gucParams =
                    SetupQueryRunner.runForList(pgConnection.tacGetQueryExecutor(), QUERY_GUC_PARAM, true);
            QueryExecutor executor = pgConnection.tacGetQueryExecutor();
            return transToGucParams(gucParams, executor);
        } catch (SQLException se) {
            return new ArrayList<>();
        }
    }

    /**
     * query advisory locks, not supported on cloud-native
     *
     * @param pgConnection connection to query
     * @return List<AdvisoryLock>, empty on failure
     */
    public static List<AdvisoryLock> queryAdvisoryLock(PGConnection pgConnection) {
        try {
            // The cloud-native check runs inside the try, so an SQLException it throws yields an
            // empty list rather than reaching the caller.
            ExceptionUtil.throwErrorWhenCloudNativeDB(pgConnection.getQueryExecutor(),
                    CloudNativeNotSupportEnum.PG_LOCKS);
            List<byte[][]> advisoryLocks =
                    SetupQueryRunner.runForList(pgConnection.tacGetQueryExecutor(), QUERY_ADVISORY_LOCK, true);
            QueryExecutor executor = pgConnection.tacGetQueryExecutor();
            return transToAdvisoryLock(advisoryLocks, executor);
        } catch (SQLException set) {
            return new ArrayList<>();
        }
    }

    /**
     * reset statements of and unlock the connections that hold a lock
     *
     */
    public static void resetAndUnlockCons(List<PGConnection> pgConnections) {
        // A null list is a no-op; null elements inside it are skipped below.
        if (pgConnections == null) {
            return;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Begin unlock cons, the size of ConnectInfo is " + pgConnections.size() + ".");
        }
        for (PGConnection pgConnection : pgConnections) {
            if (pgConnection == null) {
                continue;
            }
            // Only connections reporting a held lock are touched, and the statement is reset
            // before unlock is called on the same connection.
            if (pgConnection.hasLock()) {
                pgConnection.resetStatement();
                pgConnection.unlock();
            }
        }
        LoggerUtil.debug(LOGGER, "CN/DN unlock completed.");
    }

    /**
     * Returns an empty list when either argument is null; otherwise one GucParam per row that
     * decodes, and a row whose decoding throws IOException is dropped with a warning instead of
     * aborting the rest.
     */
    private static List<GucParam> transToGucParams(List<byte[][]> gucParams, QueryExecutor queryExecutor) {
        if (gucParams == null || queryExecutor == null) {
            return new ArrayList<>();
        }
        List<GucParam> result = new ArrayList<>();
        for (byte[][] gucParam : gucParams) {
            try {
                ArrayDeque<byte[]> params = transByteArrayToQueue(gucParam);
                // Columns are taken front to back, matching name, setting, vartype in
                // QUERY_GUC_PARAM; reordering that SELECT would swap these fields.
                String name = queryExecutor.getEncoding().decode(params.pollFirst());
                String setting = queryExecutor.getEncoding().decode(params.pollFirst());
                String varType = queryExecutor.getEncoding().decode(params.pollFirst());
                result.add(new GucParam(name, setting, varType));
            } catch (IOException e) {
                if (LOGGER.isWarnEnabled()) {
                    LOGGER.warn("Can't encode guc param.");
                }
            }
        }
        return result;
    }

    private static List<AdvisoryLock> transToAdvisoryLock(List<byte[][]> advisoryLocks, QueryExecutor queryExecutor) {
        if (advisoryLocks == null || queryExecutor == null) {
            return new ArrayList<>();
        }
        List<AdvisoryLock> result = new ArrayList<>();
        for (byte[][] advisoryLock : advisoryLocks) {
            try {
                ArrayDeque<byte[]> locks = transByteArrayToQueue(advisoryLock);
                // Same positional rule as QUERY_ADVISORY_LOCK: a row whose columns are sessionid,
                // classid, objid, mode in that order fills the four strings in that order.
                String sessionId = queryExecutor.getEncoding().decode(locks.pollFirst());
                String classId = queryExecutor.getEncoding().decode(locks.pollFirst());
                String objId = queryExecutor.getEncoding().decode(locks.pollFirst());
                String mode = queryExecutor.getEncoding().decode(locks.pollFirst());
                result.add(new AdvisoryLock(sessionId, classId, objId, mode));
            } catch (IOException e) {
                if (LOGGER.isWarnEnabled()) {
                    LOGGER.warn("Can't encode advisory lock.");
                }
            }
        }
        return result;
    }

    /**
     * Copies a row's columns into a queue in their original order, replacing each null column with
     * an empty byte array so the decoder receives an array instead of null. It serves both GUC and
     * lock rows despite the parameter name.
     */
    private static ArrayDeque<byte[]> transByteArrayToQueue(byte[][] advisoryLock) {
        ArrayDeque<byte[]> arrayDeque = new ArrayDeque<>();
        for (byte[] byteArray : advisoryLock) {
            arrayDeque.add(byteArray == null ? new byte[0] : byteArray);
        }
        return arrayDeque;
    }

    /**
     * query the session's user-defined GUC params through the given executor
     */
    public static List<GucParam> queryGUCParams(QueryExecutor queryExecutor) throws SQLException {
        // Unlike the PGConnection overload, SQL failures propagate to the caller here instead of
        // becoming an empty list.
        List<byte[][]> gucParams = SetupQueryRunner.runForList(queryExecutor, QUERY_GUC_PARAM, true);
        return transToGucParams(gucParams, queryExecutor);
    }

    /**
     * set user-defined GUC params, context = 'user', source = 'session'
     *
     */
    public static void setGUCParams(List<GucParam> gucParams, QueryExecutor queryExecutor) throws SQLException {
        // Null or empty input sends nothing to the server; otherwise all parameters go in one
        // statement built by GucParam.buildGucParams.
        if (gucParams == null || gucParams.isEmpty()) {
            return;
        }
        SetupQueryRunner.run(queryExecutor, GucParam.buildGucParams(gucParams), false);
    }

    /**
     * Runs the server function and reads the first column of the returned row. Query or decoding
     * failures are logged and, like a null result, leave the value as the empty default.
     */
    public static boolean isSessionReadyToMigrate(QueryExecutor queryExecutor) {
        String query = "select pg_catalog.session_is_ready_to_migrate()";
        String isSessionReadyToMigrate = "";
        try {
            byte[][] result = SetupQueryRunner.run(queryExecutor, query, true);
            if (result != null) {
                isSessionReadyToMigrate = queryExecutor.getEncoding().decode(result[0]);
            }
        } catch (SQLException | IOException e) {
            LOGGER.error("Check session ready to migrate failed.", e);
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("[" + queryExecutor.getSocketAddress() + "] Check session ready to migrate: " +
                    isSessionReadyToMigrate + '.');
        }
        // PostgreSQL-style boolean text is "t" for true; the match ignores case, and any other
        // text, including the empty default, means not ready.
        return "t".equalsIgnoreCase(isSessionReadyToMigrate);
    }
}
