package com.huawei.gaussdb.jdbc.jdbc.alt.cluster;

import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This is a single JVM-wide pool for ALT background work such as GNS connect loops and FAN
 * processing tasks.
 */
public class ALTThreadPool {
    private static final int MAXIMUM_POOL_SIZE = 65;
    private static final long KEEP_ALIVE_TIME = 60L;
    private static final int MAX_TASK_SIZE = 100;
    private final ThreadPoolExecutor threadPoolExecutor;

    private ALTThreadPool() {
        // A new thread starts for each task until 65 threads exist; further tasks wait in a
        // bounded queue of 100. Once all 65 threads are busy and the queue is full,
        // execute throws RejectedExecutionException. Idle threads exit after 60 seconds.
        this.threadPoolExecutor = new ThreadPoolExecutor(MAXIMUM_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME,
                TimeUnit.SECONDS, new LinkedBlockingQueue<>(MAX_TASK_SIZE), new ALTThreadFactory());
        this.threadPoolExecutor.allowCoreThreadTimeOut(true);
    }

    /**
     * The holder idiom builds the pool lazily and thread-safely on the first getInstance call.
     */
    private static final class InstanceHolder {
        static final ALTThreadPool INSTANCE = new ALTThreadPool();
    }

    public static ALTThreadPool getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void executeTask(Runnable task)  {
        threadPoolExecutor.execute(task);
    }
    /**
     * The pool is a singleton, so after shutdown every later executeTask call in the process is
     * rejected.
     */
    public void closeThreadPool() {
        this.threadPoolExecutor.shutdown();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ALTThreadPool)) {
            return false;
        }
        ALTThreadPool that = (ALTThreadPool) o;
        return Objects.equals(threadPoolExecutor, that.threadPoolExecutor);
    }

    @Override
    public int hashCode() {
        return Objects.hash(threadPoolExecutor);
    }

    @Override
    public String toString() {
        return "ALTThreadPool{" + "threadPoolExecutor=" + threadPoolExecutor + '}';
    }
}
