package com.huawei.gaussdb.jdbc.jdbc.alt.cluster;

import com.huawei.gaussdb.jdbc.PGConnection;
import com.huawei.gaussdb.jdbc.jdbc.alt.batch.Function;
import com.huawei.gaussdb.jdbc.jdbc.alt.connection.GnsConnectionFactory;
import com.huawei.gaussdb.jdbc.jdbc.alt.connection.GnsConnectionMonitor;
import com.huawei.gaussdb.jdbc.jdbc.alt.connection.GnsLockManager;
import com.huawei.gaussdb.jdbc.jdbc.alt.connection.GnsNodeLockManager;
import com.huawei.gaussdb.jdbc.jdbc.alt.fan.DBConnectionTracker;
import com.huawei.gaussdb.jdbc.jdbc.alt.fan.FanTask;
import com.huawei.gaussdb.jdbc.jdbc.alt.tac.TacReConnectInfo;
import com.huawei.gaussdb.jdbc.jdbc.alt.tac.TacTracker;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * This is the seam between ALT logic and its shared resources, so tests or other scopes can supply
 * their own trackers, locks and thread pool.
 */
public interface ALTContext {

    /**
     * get db connection tracker
     *
     * @return dbConnectionTracker
     */
    DBConnectionTracker getDBConnectionTracker();

    /**
     * get tac connection tracker
     *
     * @return TacTracker
     */
    TacTracker getTacTracker();

    /**
     * get gns lock manager
     *
     * @return GnsLockManager
     */
    GnsLockManager getGnsLockManager();

    /**
     * get gns node lock manager
     *
     * @return GnsNodeLockManager
     */
    GnsNodeLockManager getGnsNodeLockManager();

    /**
     * ALT线程池
     *
     * @return ALTThreadPool
     */
    ALTThreadPool getALTThreadPool();

    /**
     * 获取GNS连接监控器
     *
     * @return GnsConnectionMonitor
     */
    GnsConnectionMonitor getGnsConnectionMonitor();

    /**
     * start fan process task
     *
     * @param fanTaskQueue fanTaskQueueCache
     */
    void startFanProcessTask(LinkedBlockingQueue<FanTask> fanTaskQueue);


    /**
     * 构建获取guc的function
     *
     * @param altClusterId 集群id
     * @return 获取guc的function
     */
    Function<PGConnection, TacReConnectInfo> buildQueryGucFunction(String altClusterId);

    /**
     * 构建重连的function
     *
     * @return 重连的function
     */
    Function<TacReConnectInfo, Boolean> buildReconnectFunction();

    /**
     * 获取gns连接超时时间
     *
     * @param altClusterId 集群id
     * @return 超时时间
     */
    long getGnsConnectTimeout(String altClusterId);

    /**
     * 注册gns连接超时时间
     *
     * @param altClusterId   集群id
     * @param gnsConnTimeout 超时时间
     */
    void registerGnsConnectTimeout(String altClusterId, long gnsConnTimeout);

    /**
     * 构建gns连接工厂
     *
     * @return GnsConnectionFactory
     */
    GnsConnectionFactory buildGnsConnectionFactory();
}
