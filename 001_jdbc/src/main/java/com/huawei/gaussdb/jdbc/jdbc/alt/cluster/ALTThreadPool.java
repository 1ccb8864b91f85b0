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
    private static final int CORE_POOL_SIZE = 8;
    private static final int MAXIMUM_POOL_SIZE = 65;
    private static final long KEEP_ALIVE_TIME = 60L;
    private static final int MAX_TASK_SIZE = 100;
    private final ThreadPoolExecutor threadPoolExecutor;

    private ALTThreadPool() {
        // A bounded queue of 100 means threads beyond the 8 core threads start only after the
        // queue is full, up to 65 in total. Once all 65 threads are busy and the queue is full,
        // execute throws RejectedExecutionException. Idle non-core threads exit after 60 seconds.
        this.threadPoolExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME,
                TimeUnit.SECONDS, new LinkedBlockingQueue<>(MAX_TASK_SIZE), new ALTThreadFactory());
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
