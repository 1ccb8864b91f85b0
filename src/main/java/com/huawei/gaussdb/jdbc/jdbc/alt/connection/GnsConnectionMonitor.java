/*
 * Keeps one process-wide record per cluster id of a repeating background job, the latest connect
 * task and an optional connect timeout, all keyed by the same id. register schedules the caller's
 * runnable once per id on a shared pool, and unRegister cancels it and clears every map entry for
 * that id. Other code stores and reads connect tasks through addGnsConnectTask and
 * findGnsConnectTask, and asks isGnsConnected for their status. The timeout getters fall back to a
 * three-second default when nothing usable was registered.
 */
package com.huawei.gaussdb.jdbc.jdbc.alt.connection;

import com.huawei.gaussdb.jdbc.jdbc.alt.cluster.ALTThreadFactory;
import com.huawei.gaussdb.jdbc.jdbc.alt.enums.GnsConnStatus;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class GnsConnectionMonitor {
    private static final Long GNS_CONNECT_TIMEOUT = TimeUnit.SECONDS.toMillis(3);
    private static final int GNS_MAX_NUM = 4;

    /**
     * One pool of three core threads serves the jobs of every registered cluster id, so jobs for
     * many ids share these threads.
     */
    private final ScheduledExecutorService executorService = new ScheduledThreadPoolExecutor(3, new ALTThreadFactory());
    /**
     * A plain HashSet is enough here only because register and unRegister, the sole writers, are
     * both synchronized.
     */
    private final Set<String> altClusterIdSet = new HashSet<>();
    private final Map<String, GnsConnectTask> gnsConnectMap = new ConcurrentHashMap<>();
    private final Map<String, Long> gnsConnectTimeoutMap = new ConcurrentHashMap<>();
    private final Map<String, ScheduledFuture<?>> scheduledFutureMap = new ConcurrentHashMap<>();

    private GnsConnectionMonitor() {
    }

    private static final class InstanceHolder {
        static final GnsConnectionMonitor INSTANCE = new GnsConnectionMonitor();
    }

    /**
     * obtain GnsConnectionMonitor instance
     *
     * @return GnsConnectionMonitor
     */
    public static GnsConnectionMonitor getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Only the first registration for an id schedules anything; a later call with the same id
     * returns without running or storing its runnable. The job runs at once, with zero initial
     * delay, then again three seconds after each run finishes.
     */
    public synchronized void register(Properties props, Runnable runnable) {
        String altClusterId = GnsConnectionPropParser.getAltClusterId(props);
        if (altClusterIdSet.contains(altClusterId)) {
            return;
        }
        altClusterIdSet.add(altClusterId);
        ScheduledFuture<?> scheduledFuture = executorService.scheduleWithFixedDelay(runnable, 0, 3, TimeUnit.SECONDS);
        scheduledFutureMap.put(altClusterId, scheduledFuture);
    }

    /**
     * Whether the id is registered is decided by the future map alone. cancel(false) lets a run
     * already in progress finish, and the removals that follow also drop the connect task and any
     * custom timeout.
     */
    public synchronized void unRegister(String altClusterId) {
        ScheduledFuture<?> scheduledFuture = scheduledFutureMap.get(altClusterId);
        if (scheduledFuture == null) {
            return;
        }
        scheduledFuture.cancel(false);
        gnsConnectMap.remove(altClusterId);
        altClusterIdSet.remove(altClusterId);
        gnsConnectTimeoutMap.remove(altClusterId);
        scheduledFutureMap.remove(altClusterId);
    }

    public GnsConnectTask findGnsConnectTask(String altClusterId) {
        return gnsConnectMap.get(altClusterId);
    }

    public boolean isGnsConnected(String altClusterId) {
        GnsConnectTask gnsConnectTask = gnsConnectMap.get(altClusterId);
        // A missing task counts as not connected, so an id whose task has not been added yet, or
        // was removed by unRegister, reports false.
        return gnsConnectTask != null && gnsConnectTask.getGnsConnStatus() == GnsConnStatus.CONNECTED;
    }

    public void addGnsConnectTask(String altClusterId, GnsConnectTask gnsConnectTask) {
        // This replaces any earlier task for the id and is not tied to register, so it may run
        // before or after the job is scheduled.
        gnsConnectMap.put(altClusterId, gnsConnectTask);
    }

    public void registerGnsConnectTimeout(String altClusterId, long gnsConnectTimeout) {
        // A null id or a non-positive timeout is ignored and leaves any earlier value in place.
        if (altClusterId == null || gnsConnectTimeout <= 0) {
            return;
        }
        gnsConnectTimeoutMap.put(altClusterId, gnsConnectTimeout);
    }

    public long getGnsConnectTimeout(String altClusterId) {
        Long connectTimeout = gnsConnectTimeoutMap.get(altClusterId);
        // With no registered value the result is the 3000 ms default.
        return (connectTimeout == null || connectTimeout <= 0) ? GNS_CONNECT_TIMEOUT : connectTimeout;
    }

    public long getAllGnsConnectTimeout(String altClusterId, int gnsNum) {
        long gnsConnectTimeout = getGnsConnectTimeout(altClusterId);
        // For example, with the 3000 ms default and gnsNum 2 the total is 3 × 3000 = 9000 ms. With
        // gnsNum 0 or below, four slots are used, giving 12000 ms.
        int realNum = gnsNum <= 0 ? GNS_MAX_NUM : gnsNum + 1;
        return gnsConnectTimeout * realNum;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GnsConnectionMonitor)) {
            return false;
        }
        GnsConnectionMonitor that = (GnsConnectionMonitor) o;
        // Only the executor and the id set take part in equality. The task, timeout and future
        // maps are ignored.
        return Objects.equals(executorService, that.executorService)
                && Objects.equals(altClusterIdSet, that.altClusterIdSet);
    }

    @Override
    public int hashCode() {
        return Objects.hash(executorService, altClusterIdSet);
    }

    @Override
    public String toString() {
        return "GnsConnectionMonitor{"
                + "executorService=" + executorService
                + ", altClusterIdSet=" + altClusterIdSet
                + '}';
    }
}
