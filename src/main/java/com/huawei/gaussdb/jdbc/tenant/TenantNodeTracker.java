package com.huawei.gaussdb.jdbc.tenant;

import com.huawei.gaussdb.jdbc.core.BufferedIOStreamFactory;
import com.huawei.gaussdb.jdbc.core.PGStream;
import com.huawei.gaussdb.jdbc.jdbc.SslMode;
import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;
import com.huawei.gaussdb.jdbc.tenant.data.CmsNodeInfo;
import com.huawei.gaussdb.jdbc.tenant.data.CmsTokenInfo;
import com.huawei.gaussdb.jdbc.tenant.data.TenantKey;
import com.huawei.gaussdb.jdbc.tenant.data.TenantNode;
import com.huawei.gaussdb.jdbc.tenant.data.TenantNode.TenantNodeAddr;
import com.huawei.gaussdb.jdbc.tenant.data.TenantNodeInfo;
import com.huawei.gaussdb.jdbc.tenant.data.TenantSQLException;
import com.huawei.gaussdb.jdbc.tenant.data.TenantServiceTag;
import com.huawei.gaussdb.jdbc.tenant.enums.AuthMode;
import com.huawei.gaussdb.jdbc.tenant.enums.ClientErrorCode;
import com.huawei.gaussdb.jdbc.util.ExceptionUtil;
import com.huawei.gaussdb.jdbc.util.HostSpec;
import com.huawei.gaussdb.jdbc.util.PSQLException;
import com.huawei.gaussdb.jdbc.util.PSQLState;
import com.huawei.gaussdb.jdbc.util.Pair;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.SocketFactory;

/**
 * TenantNode tracker.
 *
 */
public class TenantNodeTracker {
    /**
     * Per-tenant cache of cms nodes, cms token and tenant nodes. Refreshes from cms nodes one
     * thread at a time under trackerLock.
     */
    private static final Log LOGGER = Logger.getLogger(TenantNodeTracker.class.getName());

    private final TenantKey tenantKey;
    private final Properties props;
    private final AtomicLong incrHashKey;
    /**
     * These counters act as flags: any value above 0 means a refresh is needed. They are reset to
     * 0 only after a successful refresh under the lock.
     */
    private final AtomicLong needRefreshCmsNodeCount;
    private final AtomicLong needRefreshTenantNodeCount;
    private final ReentrantLock trackerLock;

    /**
     * Each of these is replaced as a whole object, so a reader that copies the reference once sees
     * one consistent snapshot.
     */
    private volatile CmsNodeInfo cmsNodeInfo;
    private volatile CmsTokenInfo cmsTokenInfo;
    private volatile TenantNodeInfo tenantNodeInfo;

    /**
     * Constructor of tenantNode tracker.
     *
     * @param tenantKey tenant unique ID
     * @param cmsNodes cms node list
     * @param props jdbc properties
     */
    public TenantNodeTracker(TenantKey tenantKey, HostSpec[] cmsNodes, Properties props) {
        this.tenantKey = tenantKey;
        this.props = props;
        // Placeholders until the first refresh. Term -1 means any term the cms returns above -1
        // replaces them.
        this.cmsTokenInfo = new CmsTokenInfo("", "", System.currentTimeMillis());
        this.cmsNodeInfo = new CmsNodeInfo(-1, cmsNodes, cmsNodes);
        this.tenantNodeInfo = new TenantNodeInfo(-1, new TenantNode[0]);
        this.incrHashKey = new AtomicLong(0);
        // Starting at 1 makes the first check report that a refresh is needed, so both lists are
        // loaded on first use.
        this.needRefreshCmsNodeCount = new AtomicLong(1);
        this.needRefreshTenantNodeCount = new AtomicLong(1);
        this.trackerLock = new ReentrantLock();
    }

    public TenantKey getTenantKey() {
        return tenantKey;
    }

    public CmsNodeInfo getCmsNodeInfo() {
        return cmsNodeInfo;
    }

    public Properties getProps() {
        return props;
    }

    /**
     * tenantNodeInfo is updated by assigning a value to the reference.
     * Therefore, it is guaranteed to be visible.
     * @return tenantNodeInfo
     */
    public TenantNodeInfo getTenantNodeInfo() {
        return tenantNodeInfo;
    }

    /**
     * cmsTokenInfo is updated by assigning a value to the reference.
     * Therefore, it is guaranteed to be visible.
     * @return cmsTokenInfo
     */
    public CmsTokenInfo getCmsTokenInfo() {
        return cmsTokenInfo;
    }

    /**
     * Get cmsToken expire time.
     *
     * @return mills of expire
     */
    public long getCmsTokenExpireTime() {
        return cmsTokenInfo != null ? cmsTokenInfo.getExpireTime() : 0;
    }

    /**
     * Generate unique hashKey for choose tenantNode.
     *
     * @return hashKey
     */
    public String generateUniqueKey() {
        // The key changes with every call, e.g. "t1_1" then "t1_2", so requests without a key
        // spread across the ring.
        return tenantKey.getTenantName() + "_" + incrHashKey.incrementAndGet();
    }

    /**
     * The tracker needs to be refreshed.
     *
     * @return refresh flag
     */
    public boolean needRefreshNodeList() {
        return needRefreshCmsNodes() || needRefreshTenantNodes();
    }

    /**
     * The tenant node list needs to be refreshed.
     *
     * @return refresh flag
     */
    public boolean needRefreshTenantNodes() {
        return needRefreshTenantNodeCount.get() > 0;
    }

    /**
     * The cms node list needs to be refreshed.
     *
     * @return refresh flag
     */
    public boolean needRefreshCmsNodes() {
        return needRefreshCmsNodeCount.get() > 0;
    }

    /**
     * Set need refresh tenant node flag to true.
     */
    public void setNeedRefreshTenantNode() {
        this.needRefreshTenantNodeCount.incrementAndGet();
    }

    /**
     * Set need refresh cms node flag to true.
     */
    public void setNeedRefreshCmsNode() {
        this.needRefreshCmsNodeCount.incrementAndGet();
    }

    /**
     * Add tenant node term to cmsNodeInfo.
     *
     * @param cmsNode      current cms node
     * @param tenantTerm   tenantTerm in response.
     */
    public void addToCmsTenantTermMap(HostSpec cmsNode, Long tenantTerm) {
        // This writes into the current cmsNodeInfo object. Once refreshCmsNodeInfo replaces it,
        // entries written to the old object are not carried over.
        cmsNodeInfo.getCmsTenantTermMap().put(cmsNode, tenantTerm);
    }

    /**
     * Add cms node term to cmsInfo.
     *
     * @param cmNode  current cm node
     * @param cmsTerm cmsTerm in response.
     */
    public void addToCmsTermMap(HostSpec cmNode, Long cmsTerm) {
        cmsNodeInfo.getCmsTermMap().put(cmNode, cmsTerm);
    }

    /**
     * Select one tenantNode for the request.
     * Refreshing is performed when needRefresh is true.
     *
     * @param serviceTag service tag.
     * @param uniqueKey  uniqueKey for choose.
     * @param needRefresh need refresh flag.
     * @return the current tenant's term and selected tenantNode.
     * @throws PSQLException throw it.
     */
    public Pair<Long, TenantNodeAddr> chooseOneNode(
            TenantServiceTag serviceTag, String uniqueKey, boolean needRefresh) throws PSQLException {
        return chooseOneNode(serviceTag, uniqueKey, null, Collections.emptySet(), needRefresh);
    }

    /**
     * Select one tenantNode for the request.
     * Refreshing is performed when needRefresh is true.
     *
     * @param serviceTag service tag.
     * @param uniqueKey uniqueKey for choose.
     * @param failNodes failed nodes set.
     * @param needRefresh need refresh flag.
     * @return the current tenant's term and selected tenantNode.
     * @throws PSQLException throw it.
     */
    public Pair<Long, TenantNodeAddr> chooseOneNode(
            TenantServiceTag serviceTag, String uniqueKey,
            Set<TenantNodeAddr> failNodes, boolean needRefresh) throws PSQLException {
        return chooseOneNode(serviceTag, uniqueKey, null, failNodes, needRefresh);
    }

    /**
     * Select one tenantNode for the request.
     * Refreshing is performed when needRefresh is true.
     *
     * @param serviceTag service tag.
     * @param uniqueKey uniqueKey for choose.
     * @param preferredNode preferred node.
     * @param failNodes failed nodes set.
     * @param needRefresh need refresh flag.
     * @return the current tenant's term and selected tenantNode.
     * @throws PSQLException throw it.
     */
    public Pair<Long, TenantNodeAddr> chooseOneNode(
            TenantServiceTag serviceTag, String uniqueKey,
            TenantNodeAddr preferredNode, Set<TenantNodeAddr> failNodes, boolean needRefresh) throws PSQLException {
        // A forced refresh is skipped without error if the lock is not obtained in time. Selection
        // then uses the cached list.
        if (needRefresh) {
            this.setNeedRefreshTenantNode();
            syncRefreshTenantNodes();
        }

        /*
         * get newest selector.
         * During the chooseOneNode() process, the tenantNodeInfo may be changed,
         * so it needs to get the reference of the selector just once.
         */
        TenantNodeInfo currNodeInfo = tenantNodeInfo;
        TenantNodeHashSelector selector = currNodeInfo.getSelector(serviceTag);

        Set<TenantNodeAddr> tenantNodeAddrSet = selector.getPreferredNodeAddrSet();
        // failNodes must be non-null on every path, because select() also reads it. The preferred
        // node is used only if it has not failed and is still in the preferred set; otherwise hash
        // selection applies.
        if (preferredNode != null && !failNodes.contains(preferredNode)
                && tenantNodeAddrSet.contains(preferredNode)) {
            return Pair.of(currNodeInfo.getTenantTerm(), preferredNode);
        } else if (uniqueKey == null) {
            // The second value of the pair is null when select() finds no node.
            return Pair.of(currNodeInfo.getTenantTerm(), selector.select(generateUniqueKey(), failNodes));
        } else {
            return Pair.of(currNodeInfo.getTenantTerm(), selector.select(uniqueKey, failNodes));
        }
    }

    /**
     * Get all tenantNodes filtered by service tag.
     *
     * @param serviceTag service tag.
     * @return the current tenant's term and tenantNodes.
     */
    public Pair<Long, Set<TenantNodeAddr>> getNodesByServiceTag(TenantServiceTag serviceTag) {
        /*
         * get newest selector.
         * During the getNodesByServiceTag() process, the tenantNodeInfo may be changed,
         * so it needs to get the reference of the selector just once.
         */
        TenantNodeInfo currNodeInfo = tenantNodeInfo;
        TenantNodeHashSelector selector = currNodeInfo.getSelector(serviceTag);
        return Pair.of(currNodeInfo.getTenantTerm(), selector.getAllNodeAddrSet());
    }

    /**
     * Get all tenantNodes for the request.
     * Refreshing is performed when needRefresh is true.
     *
     * @param needRefresh need refresh flag.
     * @return the current tenant's term and all tenantNodes.
     * @throws PSQLException throw it.
     */
    public Pair<Long, Set<TenantNodeAddr>> getAllNodes(boolean needRefresh) throws PSQLException {
        if (needRefresh) {
            this.setNeedRefreshTenantNode();
            syncRefreshTenantNodes();
        }

        // Only nodes under the DEFAULT service tag are returned.
        return getNodesByServiceTag(TenantServiceTag.DEFAULT);
    }

    /**
     * Determine if the cms term has been updated to a larger value.
     *
     * @param cmsTerm the new cms term.
     * @return true if it's changed to a larger value.
     */
    public boolean isCmsTermIncreased(long cmsTerm) {
        return cmsTerm > this.cmsNodeInfo.getCmsTerm();
    }

    /**
     * Determine if the tenant term has been updated to a larger value.
     *
     * @param tenantTerm the new tenant term.
     * @return true if it's changed to a larger value.
     */
    public boolean isTenantTermIncreased(long tenantTerm) {
        return tenantTerm > this.tenantNodeInfo.getTenantTerm();
    }

    /**
     * Determine if the tenant term changed.
     *
     * @param tenantTerm the new tenant term.
     * @return true if tenant term changed.
     */
    public boolean isTenantTermChanged(long tenantTerm) {
        return tenantTerm != this.tenantNodeInfo.getTenantTerm();
    }

    /**
     * An interrupt is treated the same as a timeout: the caller skips the refresh.
     */
    private boolean tryLock(long timeout) {
        try {
            return this.trackerLock.tryLock(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            LOGGER.warn("[" + tenantKey.getTenantName() + "] Try lock node tracker interrupt.", e);
            return false;
        }
    }

    private void unlock() {
        this.trackerLock.unlock();
    }

    /**
     * Synchronously refresh tenant node list.
     *
     * @throws PSQLException throw it.
     */
    public void syncRefreshTenantNodes() throws PSQLException {
        int netWorkTimeout = TenantUtil.getCmNetworkTimeout(props);
        int cmsNodeNum = cmsNodeInfo.getConnectableCmsNodes().length;
        // The wait allows one full pass over the cms nodes, e.g. 5000 ms × 3 nodes = 15000 ms. The
        // long cast keeps the product from overflowing int. On timeout the method returns without
        // refreshing and without an exception.
        if (!tryLock((long) netWorkTimeout * cmsNodeNum)) {
            return;
        }
        try {
            // double check after get lock
            if (!this.needRefreshTenantNodes()) {
                return;
            }

            Exception cause = null;
            SslMode sslMode = SslMode.of(props);
            HostSpec[] sortedCmsNodesByTenantTerm = cmsNodeInfo.getSortedCmsNodesByTenantTerm();
            // Cms nodes are tried one by one. The first node that completes the exchange ends the
            // method, even if no refresh was needed by then.
            for (HostSpec cmsNode : sortedCmsNodesByTenantTerm) {
                try (PGStream cmsStream = TenantProtocol.makeStream(SocketFactory.getDefault(),
                        BufferedIOStreamFactory.getDefault(), cmsNode, netWorkTimeout)) {
                    cmsStream.setNetworkTimeout(netWorkTimeout);
                    TenantProtocol.enableSSL(cmsStream, sslMode, props, true);
                    AuthMode authMode = TenantProtocol.getAuthMode(cmsStream);
                    // Only LOCAL auth is accepted. Throwing IOException moves the loop on to the
                    // next cms node.
                    if (authMode != AuthMode.LOCAL) {
                        throw new IOException("Unsupported tenant auth mode. authMode:" + authMode + ".");
                    }

                    if (this.needRefreshTenantNodes()) {
                        refreshTenantNodeInfo(cmsStream);
                    }
                    return;
                } catch (IOException | PSQLException e) {
                    LOGGER.warn("[" + tenantKey.getTenantName() + "_" + cmsNode
                            + "] An error occurred when refresh tenant nodeList.", e);
                    // Links the previous node's failure as this one's cause, so the final
                    // exception carries the failure of every node tried.
                    if (cause != null && e.getCause() == null) {
                        e.initCause(cause);
                    }
                    cause = e;
                }
            }

            // Reached only when every cms node failed. The exception is thrown with the chained
            // cause, and finally still releases the lock.
            ExceptionUtil.logAndThrowPSQLException(
                    new TenantSQLException("[" + tenantKey.getTenantName() + "] Refresh node list fail.",
                            PSQLState.CONNECTION_UNABLE_TO_CONNECT,
                            ClientErrorCode.TENANT_NODES_QUERY_FAILED, cause));
        } finally {
            unlock();
        }
    }

    /**
     * The token is replaced whenever one is returned. The node list is replaced only by a strictly
     * larger term.
     */
    private void refreshTenantNodeInfo(PGStream cmsStream) throws IOException {
        Pair<CmsTokenInfo, TenantNodeInfo> tenantCommonInfo = TenantProtocol.getTenantCommonInfo(cmsStream,
                tenantKey.getTenantName(), tenantKey.getTenantPassword());
        if (tenantCommonInfo.fst != null) {
            this.cmsTokenInfo = tenantCommonInfo.fst;
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("[" + tenantKey.getTenantName() + "_" + cmsStream.getHostSpec()
                        + "] The cmsId: " + this.cmsTokenInfo.getCmsId()
                        + ", cmsToken left time: " + (this.cmsTokenInfo.getExpireTime() - System.currentTimeMillis())
                        + " ms.");
            }
        }

        // snd is dereferenced directly, so getTenantCommonInfo must always return a node info.
        if (tenantNodeInfo.getTenantTerm() < tenantCommonInfo.snd.getTenantTerm()) {
            this.tenantNodeInfo = tenantCommonInfo.snd;
        }
        TenantNodeInfo currInfo = this.tenantNodeInfo;
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("[" + tenantKey.getTenantName() + "_" + cmsStream.getHostSpec()
                    + "] Latest tenant node list:{tenantTerm=" + currInfo.getTenantTerm() + ", tenantNodes="
                    + Arrays.toString(currInfo.getTenantNodes()) + "}.");
        }
        // The counter is cleared even when a stale answer was ignored. Any refresh requests raised
        // while this ran are cleared as well.
        this.needRefreshTenantNodeCount.set(0);
    }

    /**
     * Synchronous refresh cms node list cache.
     *
     * @throws PSQLException throw it.
     */
    public void syncRefreshCmsNodes() throws PSQLException {
        int netWorkTimeout = TenantUtil.getCmNetworkTimeout(props);
        int cmsNodeNum = cmsNodeInfo.getConnectableCmsNodes().length;
        if (!tryLock((long) netWorkTimeout * cmsNodeNum)) {
            return;
        }
        try {
            // double check after get lock
            if (!this.needRefreshCmsNodes()) {
                return;
            }

            Exception cause = null;
            SslMode sslMode = SslMode.of(props);
            HostSpec[] cmsNodesSortedByCmsTerm = cmsNodeInfo.getSortedCmsNodesByCmsTerm();
            for (HostSpec cmsNode : cmsNodesSortedByCmsTerm) {
                try (PGStream cmsStream = TenantProtocol.makeStream(SocketFactory.getDefault(),
                        BufferedIOStreamFactory.getDefault(), cmsNode, netWorkTimeout)) {
                    cmsStream.setNetworkTimeout(netWorkTimeout);
                    TenantProtocol.enableSSL(cmsStream, sslMode, props, true);
                    AuthMode authMode = TenantProtocol.getAuthMode(cmsStream);
                    if (authMode != AuthMode.LOCAL) {
                        throw new IOException("Unsupported tenant auth mode. authMode:" + authMode + ".");
                    }

                    if (this.needRefreshCmsNodes()) {
                        refreshCmsNodeInfo(cmsStream);
                    }
                    return;
                } catch (IOException | PSQLException e) {
                    LOGGER.warn("[" + tenantKey.getTenantName() + "_" + cmsNode
                            + "] An error occurred when refresh cms nodeList.", e);
                    if (cause != null && e.getCause() == e) {
                        e.initCause(cause);
                    }
                    cause = e;
                }
            }

            // A cms list refresh failure is only logged. The counter stays above 0, so the next
            // refresh call tries again.
            LOGGER.warn("[" + tenantKey.getTenantName() + "] refresh cms node list fail:"
                    + (cause == null ? null : cause.getMessage()));
        } finally {
            unlock();
        }
    }

    private void refreshCmsNodeInfo(PGStream cmsStream) throws IOException {
        // The original cms nodes are passed on every refresh, not the last received list.
        CmsNodeInfo cmsInfos = TenantProtocol.getCmsInfos(cmsStream,
                tenantKey.getTenantName(), tenantKey.getTenantPassword(), cmsNodeInfo.getOriginalCmsNods());
        // An equal or older cms term leaves the current cms node list in place.
        if (cmsNodeInfo.getCmsTerm() < cmsInfos.getCmsTerm()) {
            cmsNodeInfo = cmsInfos;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("[" + tenantKey.getTenantName() + "_" + cmsStream.getHostSpec()
                    + "] Latest cms node list:{cmsTerm=" + cmsNodeInfo.getCmsTerm() + ", cmsNodes="
                    + Arrays.toString(cmsNodeInfo.getLatestCmsNodes()) + "}.");
        }

        this.needRefreshCmsNodeCount.set(0);
    }
}
