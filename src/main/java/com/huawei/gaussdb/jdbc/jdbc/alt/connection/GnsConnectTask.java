/*
 * Runs one long-lived session with a gns server for an alt cluster on its own thread. run() opens
 * the connection, starts the fan consumer on the shared queue, then reads and dispatches messages
 * until a timeout, an error or a close. Fan events are forwarded into fanTaskQueue, and the
 * consumer is told to stop by an EXIT task queued in the finally block. Other threads coordinate
 * with the session through tacLock (lock, waitOnLock, hasLock), which is released once the init
 * message has been handled or when the session ends, and through the volatile status and
 * tac-timeout flags.
 */
package com.huawei.gaussdb.jdbc.jdbc.alt.connection;

import com.huawei.gaussdb.jdbc.jdbc.alt.cluster.ALTContext;
import com.huawei.gaussdb.jdbc.jdbc.alt.enums.FanEventType;
import com.huawei.gaussdb.jdbc.jdbc.alt.enums.GnsConnStatus;
import com.huawei.gaussdb.jdbc.jdbc.alt.exception.ALTException;
import com.huawei.gaussdb.jdbc.jdbc.alt.fan.DBConnectionTracker;
import com.huawei.gaussdb.jdbc.jdbc.alt.fan.FanTask;
import com.huawei.gaussdb.jdbc.jdbc.alt.fan.InitDBConnMsg;
import com.huawei.gaussdb.jdbc.jdbc.alt.tac.TacLock;
import com.huawei.gaussdb.jdbc.jdbc.alt.util.LoggerUtil;
import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;
import com.huawei.gaussdb.jdbc.util.HostSpec;
import com.huawei.gaussdb.jdbc.util.ServerErrorMessage;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;

public class GnsConnectTask implements Runnable {
    private static final Log LOGGER = Logger.getLogger(GnsConnectTask.class.getName());
    /**
     * Holds fan events for the consumer started in startFanProcessTask; run() ends by queuing an
     * EXIT task on it so the consumer stops.
     */
    private final LinkedBlockingQueue<FanTask> fanTaskQueue = new LinkedBlockingQueue<>();
    private final Properties props;
    private final List<HostSpec> gnsServers;
    private final String altClusterId;
    private final TacLock tacLock = new TacLock();
    private final ALTContext context;
    private GnsConnection conn;
    /**
     * Volatile because the session thread and setGnsConnStatus callers on other threads both write
     * it; setting TIME_OUT makes the main loop stop before its next read.
     */
    private volatile GnsConnStatus gnsConnStatus = GnsConnStatus.INIT;

    /**
     * Set only when gns sends a TAC_TIMEOUT fan event; other threads read it through
     * isTacTimeout().
     */
    private volatile boolean isTacTimeout = false;

    public GnsConnectTask(Properties props, ALTContext context) {
        this.props = props;
        // The host list and cluster id are parsed from the same properties that the factory parses
        // again when it opens the connection.
        this.gnsServers = GnsConnectionPropParser.getGnsHostSpecs(props);
        this.altClusterId = GnsConnectionPropParser.getAltClusterId(props);
        this.context = context;
    }

    @Override
    public void run() {
        LoggerUtil.debug(LOGGER, "Begin gns connect task.");
        // Order matters: the main loop needs the conn set by connectToGns, and the consumer is
        // started only once a connection exists.
        try {
            connectToGns();
            startFanProcessTask();
            startMainLoop();
        } catch (IOException e) {
            LoggerUtil.warn(LOGGER, "The connection between jdbc and gns is disconnected:" + e.getMessage() + ".");
        } catch (ALTException e) {
            LoggerUtil.warn(LOGGER, e.getMessage());
        } catch (SQLException e) {
            LoggerUtil.warn(LOGGER, "Jdbc and gns failed to be authenticated.");
        } finally {
            gnsConnStatus = GnsConnStatus.CLOSED;
            unlockConnection();
            close();
            exitFanTask();
            LoggerUtil.debug(LOGGER, "Exit gns connect task.");
        }
    }

    private void connectToGns() throws ALTException {
        GnsConnectionFactory gnsConnectionFactory = context.buildGnsConnectionFactory();
        // The timeout is the value that dealWithInitMsg registers for this cluster id, so a later
        // connect uses the timeout gns sent.
        conn = gnsConnectionFactory.openGnsConnection(props, context.getGnsConnectTimeout(this.altClusterId));
    }

    private void startFanProcessTask() {
        context.startFanProcessTask(fanTaskQueue);
    }

    private void startMainLoop() throws IOException, ALTException, SQLException {
        while (true) {
            // conn is null after close(), and TIME_OUT is set from outside through
            // setGnsConnStatus; both are checked only between messages, so they do not interrupt a
            // blocked read.
            if (conn == null || this.gnsConnStatus == GnsConnStatus.TIME_OUT) {
                break;
            }
            // Dispatch on the message type byte sent by gns.
            char msgType = this.conn.receiveMsgType();
            switch (msgType) {
                // 'I' completes the handshake: status becomes CONNECTED, then both the connection
                // lock and the cluster lock are released.
                case 'I':
                    dealWithInitMsg();
                    this.gnsConnStatus = GnsConnStatus.CONNECTED;
                    unlockConnection();
                    unLockCluster();
                    break;
                case 'F':
                    FanTask fanTask = dealWithFanTask();
                    // A tac timeout ends the session: the flag is set before returning, so callers
                    // see it by the time run()'s finally block closes the task.
                    if (fanTask.getFanEventType() == FanEventType.TAC_TIMEOUT) {
                        this.isTacTimeout = true;
                        unLockCluster();
                        return;
                    }
                    break;
                case 'O':
                    dealWithTacCompleteMsg();
                    break;
                // 'P' and 'R' are handshake steps: authentication, then the startup response, an
                // optional switch to SSL and the data node startup packet.
                case 'P':
                    this.conn.doAuthentication();
                    break;
                case 'R':
                    boolean isEnableSSL = this.conn.receiveStartUpRes();
                    if (isEnableSSL) {
                        this.conn.convertToSSL();
                    }
                    this.conn.sendDNStartUpPacket();
                    break;
                case 'H':
                    this.conn.receiveHeartBeatRes();
                    break;
                // 'D' becomes an IOException, logged by run() as a disconnect; 'E' becomes an
                // ALTException, logged with its message.
                case 'D':
                    ServerErrorMessage serverErrorMessage = this.conn.receiveErrorMsg();
                    throw new IOException("gns refuses to set up a connection with jdbc, errMsg is " + serverErrorMessage);
                case 'E':
                    serverErrorMessage = this.conn.receiveErrorMsg();
                    throw new ALTException("jdbc fails to connect gns, errMsg is " + serverErrorMessage);
                // Any other type byte ends the session through run()'s finally block.
                default:
                    throw new ALTException("UnKnow MsgType " + msgType);
            }
        }
    }

    private void dealWithInitMsg() throws IOException {
        InitDBConnMsg fanInitMsg = this.conn.receiveInitMsg();
        fanInitMsg.setAltClusterId(this.altClusterId);
        initDbConnManager(fanInitMsg);
        // The reconnect timeout, already in milliseconds, is stored per cluster id and read by
        // connectToGns on the next connect.
        context.registerGnsConnectTimeout(this.altClusterId, fanInitMsg.getReConnectTimeout());
    }

    private FanTask dealWithFanTask() throws IOException {
        FanTask fanTask = this.conn.receiveFanMsg();
        fanTask.setAltClusterId(this.altClusterId);
        // Remote host details are filled in before the task is queued, so the consumer gets a
        // complete task.
        fillRemoteHost(fanTask);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(fanTask.toString());
        }

        try {
            // If interrupted, the event is logged and dropped but still returned, so the main loop
            // still acts on a TAC_TIMEOUT.
            fanTaskQueue.put(fanTask);
        } catch (InterruptedException e) {
            LoggerUtil.warn(LOGGER, "InterruptedException as put FanTask in taskQueue.");
        }
        return fanTask;
    }

    private void dealWithTacCompleteMsg() throws IOException, ALTException {
        this.conn.receiveTacCompleteRes();
        // A tac-complete response releases the cluster lock, the same lock that 'I' and a tac
        // timeout release.
        unLockCluster();
        LoggerUtil.debug(LOGGER, "Capture reconnection flag.");
    }

    /**
     * Clearing conn makes isDisconnected() return true and stops the main loop at its next check.
     */
    void close() {
        if (conn != null) {
            conn.close();
            this.conn = null;
        }
    }

    public GnsConnStatus getGnsConnStatus() {
        return gnsConnStatus;
    }

    /**
     * True with no connection, or when the connection has gone past its inactivity limit without a
     * message type being read.
     */
    public boolean isDisconnected() {
        return this.conn == null || this.conn.isDisconnected();
    }

    public boolean isClosed() {
        return this.gnsConnStatus == GnsConnStatus.CLOSED;
    }

    public boolean isTacTimeout() {
        return isTacTimeout;
    }

    private void exitFanTask() {
        FanTask exitFanTask = new FanTask();
        exitFanTask.setAltClusterId(this.altClusterId);
        exitFanTask.setFanEventType(FanEventType.EXIT);
        try {
            fanTaskQueue.put(exitFanTask);
        } catch (InterruptedException e) {
            LoggerUtil.warn(LOGGER, "Can't send exitFanTask to FanTaskProcessTask.");
        }
    }

    public GnsConnection getConn() {
        return conn;
    }

    public Properties getProperty() {
        return props;
    }

    public void setGnsConnStatus(GnsConnStatus gnsConnStatus) {
        this.gnsConnStatus = gnsConnStatus;
    }

    public boolean waitOnLock(long timeMillis) {
        return this.tacLock.waitOnLock(timeMillis);
    }

    public void lock() {
        this.tacLock.lock();
    }

    /**
     * An unlock failure is only logged, so the finally block in run() can still close the
     * connection and queue EXIT.
     */
    private void unlockConnection() {
        try {
            this.tacLock.unlock();
        } catch (ALTException e) {
            LoggerUtil.warn(LOGGER, e.getMessage());
        }
    }

    public boolean hasLock() {
        return this.tacLock.hasLock();
    }

    private void initDbConnManager(InitDBConnMsg fanInitMsg) {
        DBConnectionTracker dbConnectionTracker = context.getDBConnectionTracker();
        dbConnectionTracker.initDbConnManager(fanInitMsg);
    }

    private void fillRemoteHost(FanTask fanTask) {
        DBConnectionTracker dbConnectionTracker = context.getDBConnectionTracker();
        dbConnectionTracker.fillRemoteHost(fanTask);
    }

    /**
     * The lock lives in the shared GnsLockManager and is keyed by altClusterId; unlike
     * unlockConnection, a failure here propagates out of the main loop.
     */
    private void unLockCluster() throws ALTException {
        GnsLockManager gnsLockManager = context.getGnsLockManager();
        gnsLockManager.unlock(altClusterId);
    }

    @Override
    public String toString() {
        return "GnsConnectTask{"
                + "altClusterId=" + altClusterId
                + ", hostSpec='" + (this.conn != null ? this.conn.getHostSpec() : "") + '\''
                + '}';
    }

    /**
     * Each task makes its own queue, and LinkedBlockingQueue keeps Object.equals, so two distinct
     * tasks are never equal; the hash also depends on conn, which run() sets and close() clears.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GnsConnectTask)) {
            return false;
        }
        GnsConnectTask that = (GnsConnectTask) o;
        return Objects.equals(props, that.props)
                && Objects.equals(fanTaskQueue, that.fanTaskQueue)
                && Objects.equals(conn, that.conn)
                && Objects.equals(gnsServers, that.gnsServers)
                && Objects.equals(altClusterId, that.altClusterId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(props, fanTaskQueue, conn, gnsServers, altClusterId);
    }
}
