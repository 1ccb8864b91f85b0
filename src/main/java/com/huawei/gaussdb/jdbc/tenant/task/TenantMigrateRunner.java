/*
 * Migrates a tenant's live connections that report needing migration, spreading the work over a
 * bounded number of pooled sub-tasks. run prunes dead or closed connection references from the
 * TenantManager, queues those whose needMigrate is true, then starts up to ten SubMigrateRunner
 * tasks on TenantThreadPool that drain one shared queue. A CountDownLatch with one count per
 * sub-task lets run wait until all have finished. The volatile stopped flag is shared with the
 * sub-tasks, which check it before taking each connection, and run always sets it on exit.
 */
package com.huawei.gaussdb.jdbc.tenant.task;

import com.huawei.gaussdb.jdbc.core.BaseConnection;
import com.huawei.gaussdb.jdbc.log.Log;
import com.huawei.gaussdb.jdbc.log.Logger;
import com.huawei.gaussdb.jdbc.tenant.TenantManager;
import com.huawei.gaussdb.jdbc.tenant.data.TenantKey;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

public class TenantMigrateRunner implements Runnable {
    private static final Log LOGGER = Logger.getLogger(TenantMigrateRunner.class.getName());
    /**
     * Upper bound on concurrent sub-tasks per migration pass.
     */
    private static final int DEFAULT_SUB_RUNNER_NUM = 10;

    private final TenantKey tenantKey;
    private final TenantManager tenantManager;

    private volatile boolean stopped = false;

    public TenantMigrateRunner(TenantKey tenantKey, TenantManager tenantManager) {
        this.tenantKey = tenantKey;
        this.tenantManager = tenantManager;
    }

    public TenantKey getTenantKey() {
        return tenantKey;
    }

    @Override
    public void run() {
        String tenantName = tenantKey.getTenantName();
        try {
            Set<WeakReference<BaseConnection>> connections = tenantManager.getConnections(tenantKey);
            if (isStopped() || connections.isEmpty()) {
                return;
            }

            ConcurrentLinkedQueue<WeakReference<BaseConnection>> migrateConnections = new ConcurrentLinkedQueue<>();
            Set<WeakReference<BaseConnection>> removeConnections = new HashSet<>();
            // A reference is pruned if its connection was garbage collected, is closed, or has no
            // open query executor; only the remaining connections are asked whether they need
            // migrating.
            for (WeakReference<BaseConnection> weakReference : connections) {
                BaseConnection baseConnection = weakReference.get();
                if (baseConnection == null
                        || baseConnection.isClosed()
                        || baseConnection.getQueryExecutor() == null
                        || baseConnection.getQueryExecutor().isClosed()) {
                    removeConnections.add(weakReference);
                    continue;
                }

                if (baseConnection.needMigrate()) {
                    migrateConnections.offer(weakReference);
                }
            }
            // Pruned references are dropped from the manager's set before migrating, even when
            // nothing needs migration.
            tenantManager.removeConnections(tenantKey, removeConnections);

            if (isStopped() || migrateConnections.isEmpty()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("[" + tenantName + "] Migrate connections is empty or migrateRunner is stopped.");
                }
                return;
            }

            int connectionsSize = migrateConnections.size();
            // One sub-task per queued connection up to the cap: 3 connections start 3 sub-tasks,
            // 25 start 10, and each of the 10 keeps polling until the queue is empty.
            int threadNum = Math.min(connectionsSize, DEFAULT_SUB_RUNNER_NUM);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("[" + tenantName + "] Migrate connections size: " + connectionsSize +
                        ", subMigrateRunner num: " + threadNum + ".");
            }

            // Counting one per intended sub-task means await returns only when every started task
            // has counted down.
            CountDownLatch countDownLatch = new CountDownLatch(threadNum);
            for (int i = 0; i < threadNum; i++) {
                try {
                    SubMigrateRunner subMigrateRunner = new SubMigrateRunner(this, migrateConnections, countDownLatch);
                    TenantThreadPool.getInstance().execute(subMigrateRunner);
                } catch (RejectedExecutionException e) {
                    // A rejected submission never runs its finally block, so its count is released
                    // here to keep await from blocking forever.
                    countDownLatch.countDown();
                }
            }

            // Waits in 5-second slices so progress can be logged while the sub-tasks drain the
            // queue.
            while (!countDownLatch.await(5, TimeUnit.SECONDS)) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("[" + tenantName + "] Remain migrateConnections size: " +
                            migrateConnections.size() + ", remain subMigrateRunner num: " + countDownLatch.getCount() + ".");
                }
            }

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("[" + tenantName + "] Migrate runner execute finished.");
            }
        } catch (InterruptedException e) {
            // On interrupt run returns without waiting; the finally stop makes the remaining
            // sub-tasks quit before their next poll.
            LOGGER.warn("[" + tenantName + "] Migrate runner execute interrupt.");
        } finally {
            stop();
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    public void stop() {
        this.stopped = true;
    }

    /**
     * Worker that takes connections from the shared queue one at a time; poll hands each reference
     * to only one worker.
     */
    private static class SubMigrateRunner implements Runnable {
        private final TenantMigrateRunner mainRunner;
        private final ConcurrentLinkedQueue<WeakReference<BaseConnection>> migrateConnections;
        private final CountDownLatch countDownLatch;

        public SubMigrateRunner(TenantMigrateRunner mainRunner,
                                ConcurrentLinkedQueue<WeakReference<BaseConnection>> migrateConnections,
                                CountDownLatch countDownLatch) {
            this.mainRunner = mainRunner;
            this.migrateConnections = migrateConnections;
            this.countDownLatch = countDownLatch;
        }

        @Override
        public void run() {
            try {
                String tenantName = mainRunner.getTenantKey().getTenantName();
                WeakReference<BaseConnection> weakReference;
                while (!mainRunner.isStopped() && (weakReference = migrateConnections.poll()) != null) {
                    BaseConnection baseConnection = weakReference.get();
                    // A referent collected after queuing is skipped.
                    if (baseConnection != null) {
                        baseConnection.migrateIfNeed();
                    }
                }

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("[" + tenantName + "] SubMigrateRunner execute finished.");
                }
            } finally {
                // Counting down in finally releases the main runner's wait even if migrateIfNeed
                // throws an unchecked exception.
                countDownLatch.countDown();
            }
        }
    }
}
