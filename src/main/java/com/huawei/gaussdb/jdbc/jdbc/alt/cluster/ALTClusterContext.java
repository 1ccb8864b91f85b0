/*
 * Cluster-wide implementation of ALTContext in which every getter returns a process-wide singleton
 * through getInstance, so all callers share the same trackers, lock managers, thread pool and GNS
 * monitor. The build methods instead create a new function or factory object on each call.
 * startFanProcessTask wraps a FAN queue in a processing task and runs it on the shared pool. GNS
 * connect timeouts are registered and read through the shared monitor, keyed by cluster id.
 */
package com.huawei.gaussdb.jdbc.jdbc.alt.cluster;

import com.huawei.gaussdb.jdbc.PGConnection;
import com.huawei.gaussdb.jdbc.jdbc.alt.batch.Function;
import com.huawei.gaussdb.jdbc.jdbc.alt.batch.QueryGucFunction;
import com.huawei.gaussdb.jdbc.jdbc.alt.batch.ReConnectFunction;
import com.huawei.gaussdb.jdbc.jdbc.alt.connection.GnsConnectionFactory;
import com.huawei.gaussdb.jdbc.jdbc.alt.connection.GnsConnectionFactoryImpl;
import com.huawei.gaussdb.jdbc.jdbc.alt.connection.GnsConnectionMonitor;
import com.huawei.gaussdb.jdbc.jdbc.alt.connection.GnsLockManager;
import com.huawei.gaussdb.jdbc.jdbc.alt.connection.GnsNodeLockManager;
import com.huawei.gaussdb.jdbc.jdbc.alt.fan.DBConnectionTracker;
import com.huawei.gaussdb.jdbc.jdbc.alt.fan.FanTask;
import com.huawei.gaussdb.jdbc.jdbc.alt.fan.FanTaskProcessingTask;
import com.huawei.gaussdb.jdbc.jdbc.alt.tac.TacReConnectInfo;
import com.huawei.gaussdb.jdbc.jdbc.alt.tac.TacTracker;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 集群级别的上下文信息，用于获取全局共享的资源。
 */
public class ALTClusterContext implements ALTContext {

    @Override
    public DBConnectionTracker getDBConnectionTracker() {
        return DBConnectionTracker.getInstance();
    }

    @Override
    public TacTracker getTacTracker() {
        return TacTracker.getInstance();
    }

    @Override
    public GnsLockManager getGnsLockManager() {
        return GnsLockManager.getInstance();
    }

    @Override
    public GnsNodeLockManager getGnsNodeLockManager() {
        return GnsNodeLockManager.getInstance();
    }

    @Override
    public ALTThreadPool getALTThreadPool() {
        return ALTThreadPool.getInstance();
    }

    @Override
    public GnsConnectionMonitor getGnsConnectionMonitor() {
        return GnsConnectionMonitor.getInstance();
    }

    @Override
    public void startFanProcessTask(LinkedBlockingQueue<FanTask> fanTaskQueue) {
        // Passing this context lets the task reach the same shared singletons that the rest of the
        // driver uses.
        FanTaskProcessingTask fanTaskProcessingTask = new FanTaskProcessingTask(fanTaskQueue, this);
        ALTThreadPool altThreadPool = getALTThreadPool();
        // The shared pool has at most 65 threads and a queue of 100 waiting tasks, so submitting
        // while both are full throws RejectedExecutionException to the caller.
        altThreadPool.executeTask(fanTaskProcessingTask);
    }

    @Override
    public Function<PGConnection, TacReConnectInfo> buildQueryGucFunction(String altClusterId) {
        return new QueryGucFunction(altClusterId);
    }

    @Override
    public Function<TacReConnectInfo, Boolean> buildReconnectFunction() {
        // The reconnect function is bound to the shared DBConnectionTracker, so it acts on the
        // same connections that FAN processing tracks.
        return new ReConnectFunction(getDBConnectionTracker());
    }

    @Override
    public long getGnsConnectTimeout(String altClusterId) {
        GnsConnectionMonitor gnsConnectionMonitor = getGnsConnectionMonitor();
        return gnsConnectionMonitor.getGnsConnectTimeout(altClusterId);
    }

    @Override
    public void registerGnsConnectTimeout(String altClusterId, long gnsConnectTimeout) {
        GnsConnectionMonitor gnsConnectionMonitor = getGnsConnectionMonitor();
        // The monitor is a singleton, so a timeout registered here is the value
        // getGnsConnectTimeout later returns for the same cluster id.
        gnsConnectionMonitor.registerGnsConnectTimeout(altClusterId, gnsConnectTimeout);
    }

    @Override
    public GnsConnectionFactory buildGnsConnectionFactory() {
        return new GnsConnectionFactoryImpl();
    }
}
