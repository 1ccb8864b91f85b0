/*
 * Keeps one persistent stream to a single CMS node for one tenant and turns the notifications it
 * receives into node-list refreshes. run connects (TLS, auth-mode check, conversion to a
 * persistent stream), then reads notifications until it is stopped or I/O fails, and always ends
 * in stop. Each notification's CMS and tenant terms go into the tenant's TenantNodeTracker; an
 * increased term marks a refresh and may launch a TenantNodeRefreshRunner. Other threads call
 * sendHeartbeat, needRebuild and needStop, so cmsStream, lastReceivePacketTime and stopped are
 * volatile.
 */
package com.huawei.gaussdb.jdbc.tenant.task;

import com.huawei.gaussdb.jdbc.core.BufferedIOStreamFactory;
import com.huawei.gaussdb.jdbc.core.PGStream;
import com.huawei.gaussdb.jdbc.jdbc.SslMode;
import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;
import com.huawei.gaussdb.jdbc.tenant.TenantManager;
import com.huawei.gaussdb.jdbc.tenant.TenantNodeTracker;
import com.huawei.gaussdb.jdbc.tenant.TenantProtocol;
import com.huawei.gaussdb.jdbc.tenant.TenantUtil;
import com.huawei.gaussdb.jdbc.tenant.data.CmsNodeInfo;
import com.huawei.gaussdb.jdbc.tenant.data.TenantKey;
import com.huawei.gaussdb.jdbc.tenant.data.TenantNodeInfo;
import com.huawei.gaussdb.jdbc.tenant.enums.AuthMode;
import com.huawei.gaussdb.jdbc.tenant.enums.CmsCmd;
import com.huawei.gaussdb.jdbc.util.ByteConverter;
import com.huawei.gaussdb.jdbc.util.HostSpec;
import com.huawei.gaussdb.jdbc.util.PSQLException;
import com.huawei.gaussdb.jdbc.util.Pair;

import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

public class TenantKeepaliveRunner implements Runnable {
    private static final Log LOGGER = Logger.getLogger(TenantKeepaliveRunner.class.getName());
    /**
     * Silence window after which needRebuild reports the link as dead: 15 s, held in milliseconds.
     */
    private static final long DISCONNECTED_TIMEOUT = TimeUnit.SECONDS.toMillis(15);

    private final TenantManager tenantManager;

    private final TenantKey tenantKey;
    private final HostSpec cmsNode;

    /**
     * Stays null until the persistent handshake succeeds; null while not stopped is what
     * isConnecting treats as still connecting.
     */
    private volatile PGStream cmsStream = null;
    /**
     * Refreshed on connect and on every received notification; needRebuild measures silence from
     * this value.
     */
    private volatile long lastReceivePacketTime = 0;
    private volatile boolean stopped = false;

    public TenantKeepaliveRunner(TenantKey tenantKey, TenantManager tenantManager, HostSpec cmsNode) {
        this.tenantKey = tenantKey;
        this.tenantManager = tenantManager;
        this.cmsNode = cmsNode;
    }

    public TenantKey getTenantKey() {
        return tenantKey;
    }

    public HostSpec getCmsNode() {
        return cmsNode;
    }

    @Override
    public void run() {
        // Both failure paths, a failed connect or a read error in the loop, are logged, and the
        // finally block marks the runner stopped so needRebuild then returns true.
        try {
            connectToCms();
            startLoop();
        } catch (IOException | PSQLException e) {
            LOGGER.warn("[" + tenantKey.getTenantName() + "_" + cmsNode + "] Keepalive runner throw exception.", e);
        } finally {
            stop();
        }
    }

    private void connectToCms() throws IOException, PSQLException {
        if (isStopped()) {
            return;
        }

        // Network timeout and SSL mode both come from the tenant's tracker properties, so the
        // tracker must already exist for this tenant key.
        Properties props = tenantManager.getTenantNodeTracker(tenantKey).getProps();
        int cmNetworkTimeout = TenantUtil.getCmNetworkTimeout(props);
        PGStream pgStream = null;
        SslMode sslMode = SslMode.of(props);
        try {
            pgStream = TenantProtocol.makeStream(SocketFactory.getDefault(), BufferedIOStreamFactory.getDefault(),
                    cmsNode, cmNetworkTimeout);
            pgStream.setNetworkTimeout(cmNetworkTimeout);
            TenantProtocol.enableSSL(pgStream, sslMode, props, true);
            AuthMode authMode = TenantProtocol.getAuthMode(pgStream);
            // Only LOCAL is accepted; an unrecognised mode, which AuthMode.of reports as null, is
            // rejected here as well.
            if (authMode != AuthMode.LOCAL) {
                throw new IOException("Unsupported tenant authMode:" + authMode + ".");
            }
            TenantProtocol.convertToPersistent(pgStream, tenantKey.getTenantName(), tenantKey.getTenantPassword());
            this.cmsStream = pgStream;
            // Starting the silence clock at connect time keeps needRebuild from seeing the initial
            // 0 and reporting a timeout at once.
            this.lastReceivePacketTime = System.currentTimeMillis();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("[" + tenantKey.getTenantName() + "_" + cmsNode + "] Make persistent cmsStream success.");
            }
        } catch (IOException | PSQLException e) {
            LOGGER.warn("[" + tenantKey.getTenantName() + "_" + cmsNode +
                    "] An error occurred when make persistent stream.", e);
            // A stream opened before the failure is closed here so the socket is not leaked; a
            // close error is ignored because the original cause is rethrown.
            if (pgStream != null) {
                try {
                    pgStream.close();
                } catch (IOException ignore) {
                }
            }

            throw new IOException(
                    "[" + tenantKey.getTenantName() + "_" + cmsNode + "] Make persistent cmsStream fail.", e);
        }
    }

    private void startLoop() throws IOException {
        TenantNodeTracker tenantNodeTracker = tenantManager.getTenantNodeTracker(tenantKey);

        Long cmsTerm;
        Long tenantTerm;
        while (!isStopped()) {
            // Each pass handles one notification; a read failure throws out of the loop and run
            // then stops the runner.
            Pair<byte[], byte[]> notifyPair = TenantProtocol.receiveCmsNotify(cmsStream);
            lastReceivePacketTime = System.currentTimeMillis();
            byte[] head = notifyPair.fst;
            byte[] body = notifyPair.snd;
            // The head holds two 4-byte ints: bytes 0-3 are the command version and bytes 4-7 the
            // command type.
            int cmdVersion = ByteConverter.int4(head, 0);
            int cmdType = ByteConverter.int4(head, 4);
            cmsTerm = null;
            tenantTerm = null;
            // A heartbeat body carries both terms as 8-byte values at offsets 0 and 8; the
            // single-term commands carry one at offset 0. Any other type leaves both terms null,
            // so processTermChange records nothing but still checks whether a refresh is pending.
            switch (CmsCmd.of(cmdType)) {
                case HEARTBEAT:
                    cmsTerm = ByteConverter.int8(body, 0);
                    tenantTerm = ByteConverter.int8(body, 8);
                    break;
                case CMS_TERM:
                    cmsTerm = ByteConverter.int8(body, 0);
                    break;
                case TENANT_TERM:
                    tenantTerm = ByteConverter.int8(body, 0);
                    break;
                default:
                    LOGGER.warn("[" + tenantKey.getTenantName() + "_" + cmsNode +
                            "] Receive unexpected cms notify. cmdVersion: " + cmdVersion + ", cmdType: " + cmdType + ".");
                    break;
            }

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("[" + tenantKey.getTenantName() + "_" + cmsNode + "] Receive cms notify, cmdVersion: " +
                        cmdVersion + ", cmdType: " + cmdType + ", cmsTerm: " + cmsTerm + ", tenantTerm: " + tenantTerm + ".");
            }

            processTermChange(tenantNodeTracker, cmsTerm, tenantTerm);
        }
    }

    /**
     * Records each received term against this CMS node first, then compares it with the tracker's
     * current term; only an increase sets the matching refresh flag.
     */
    private void processTermChange(TenantNodeTracker nodeTracker, Long cmsTerm, Long tenantTerm) {
        if (cmsTerm != null) {
            nodeTracker.addToCmsTermMap(cmsNode, cmsTerm);
            if (nodeTracker.isCmsTermIncreased(cmsTerm)) {
                nodeTracker.setNeedRefreshCmsNode();
            }
        }
        if (tenantTerm != null) {
            nodeTracker.addToCmsTenantTermMap(cmsNode, tenantTerm);
            if (nodeTracker.isTenantTermIncreased(tenantTerm)) {
                nodeTracker.setNeedRefreshTenantNode();
            }
        }

        TenantNodeRefreshRunner nodeRefreshRunner = tenantManager.getNodeRefreshRunner(tenantKey);
        // A new refresh runner is started only when a refresh is pending and no runner is
        // registered for the tenant or the registered one has finished.
        if (nodeTracker.needRefreshNodeList() && (nodeRefreshRunner == null || nodeRefreshRunner.isStopped())) {
            nodeRefreshRunner = new TenantNodeRefreshRunner(tenantKey, tenantManager);
            tenantManager.executeNodeRefreshRunner(nodeRefreshRunner);
        }
    }

    /**
     * Skipped while connecting because cmsStream is still null; the terms sent are the tracker's
     * current CMS and tenant terms.
     */
    public void sendHeartbeat() throws IOException {
        if (isConnecting()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("[" + tenantKey.getTenantName() + "_" + cmsNode + "] Keepalive runner is connecting.");
            }
            return;
        }
        TenantNodeTracker tenantNodeTracker = tenantManager.getTenantNodeTracker(tenantKey);
        CmsNodeInfo cmsNodeInfo = tenantNodeTracker.getCmsNodeInfo();
        TenantNodeInfo tenantNodeInfo = tenantNodeTracker.getTenantNodeInfo();
        TenantProtocol.sendHeartbeat(cmsStream, cmsNodeInfo.getCmsTerm(), tenantNodeInfo.getTenantTerm());
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("[" + tenantKey.getTenantName() + "_" + cmsNode + "] Send heartbeat success. cmsTerm: " +
                    cmsNodeInfo.getCmsTerm() + ", tenantTerm: " + tenantNodeInfo.getTenantTerm() + ".");
        }
    }

    /**
     * Example: with the last packet at time T, a check at T+14999 ms returns false and one at
     * T+15000 ms returns true. A connecting runner is never reported, and a stopped one always is.
     */
    public boolean needRebuild() {
        if (isConnecting()) {
            return false;
        }

        if (isStopped() || System.currentTimeMillis() - lastReceivePacketTime >= DISCONNECTED_TIMEOUT) {
            return true;
        }
        return false;
    }

    /**
     * True once this runner's CMS node is missing from the tracker's latest CMS node list; the
     * match relies on HostSpec equality.
     */
    public boolean needStop() {
        TenantNodeTracker tenantNodeTracker = tenantManager.getTenantNodeTracker(tenantKey);
        CmsNodeInfo cmsNodeInfo = tenantNodeTracker.getCmsNodeInfo();
        return !Arrays.asList(cmsNodeInfo.getLatestCmsNodes()).contains(cmsNode);
    }

    private boolean isConnecting() {
        return cmsStream == null && !isStopped();
    }

    /**
     * A second call returns at once without closing again; a runner stopped before it connected
     * has no stream, so only the flag is set.
     */
    public boolean stop() {
        if (isStopped()) {
            return true;
        }

        try {
            if (cmsStream != null) {
                cmsStream.close();
            }
        } catch (IOException e) {
            LOGGER.warn(
                    "[" + tenantKey.getTenantName() + "_" + cmsNode + "] Cms persistent stream close fail.", e);
        }

        this.stopped = true;
        return true;
    }

    public boolean isStopped() {
        return stopped;
    }
}
