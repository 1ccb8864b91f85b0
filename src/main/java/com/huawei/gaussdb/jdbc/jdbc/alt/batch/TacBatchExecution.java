package com.huawei.gaussdb.jdbc.jdbc.alt.batch;

import com.huawei.gaussdb.jdbc.jdbc.alt.cluster.ALTThreadPool;
import com.huawei.gaussdb.jdbc.jdbc.alt.exception.ALTException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Applies a function to a list of elements in batches on the ALT thread pool.
 *
 * @param <E> the element type
 * @param <T> the result element type
 */
public class TacBatchExecution<E, T> {
    /**
     * Elements per batch task; 25 elements give tasks of 10, 10 and 5.
     */
    private static final int DEFAULT_SINGLE_NUM = 10;
    private final List<E> pgConnections;
    private final int singleNum;
    private final Function<E, T> function;

    /**
     * Instantiates a new Tac batch execution.
     *
     * @param pgConnections the pg conn list
     * @param function      the function
     */
    public TacBatchExecution(List<E> pgConnections, Function<E, T> function) {
        this(pgConnections, DEFAULT_SINGLE_NUM, function);
    }

    /**
     * Instantiates a new Tac batch execution.
     *
     * @param pgConnections the pg conn list
     * @param singleNum     the single num
     * @param function      the function
     */
    private TacBatchExecution(List<E> pgConnections, int singleNum, Function<E, T> function) {
        this.pgConnections = pgConnections;
        this.singleNum = singleNum;
        this.function = function;
    }

    /**
     * execute by thread pool
     *
     * @param timeout the timeout in milliseconds
     * @return the list
     * @throws ALTException the alt exception
     */
    public List<T> execute(long timeout) throws ALTException {
        // Sublists are views of the input list, so it must not be structurally changed while tasks
        // run.
        List<List<E>> pgArrayList = split(pgConnections, singleNum);
        // One count per task; each task counts down once after processing all its elements.
        CountDownLatch latch = new CountDownLatch(pgArrayList.size());
        List<TacBatchTask<E, T>> tasks = new ArrayList<>(pgArrayList.size());
        for (List<E> connections : pgArrayList) {
            TacBatchTask<E, T> tacBatchTask = new TacBatchTask<>(connections, function, latch);
            tasks.add(tacBatchTask);
            // Tasks are submitted while the list is still being built; results are read only after
            // the latch reaches zero.
            executeTask(tacBatchTask);
        }

        try {
            // An empty input produces no tasks and a zero-count latch, so await returns at once
            // and the result is empty.
            boolean isCountDownBeforeTimeout = latch.await(timeout, TimeUnit.MILLISECONDS);
            if (!isCountDownBeforeTimeout) {
                // On timeout or interrupt the submitted tasks are not cancelled and may keep
                // running.
                throw new ALTException("timeout when execute task, the size of task is :" + pgConnections.size());
            }
        } catch (InterruptedException e) {
            throw new ALTException("interrupt when execute task, the size of task is :" + pgConnections.size(), e.getCause());
        }

        // Results follow input order because tasks are read in split order and each keeps its
        // elements' order.
        List<T> results = new ArrayList<>();
        for (TacBatchTask<E, T> task : tasks) {
            if (task.getFailure() != null) {
                throw new ALTException("fail when execute task, the size of task is :" + pgConnections.size(),
                        task.getFailure());
            }
            results.addAll(task.getResults());
        }

        return results;
    }

    private List<List<E>> split(List<E> elements, int num) {
        // Capacity is size / num + 1; for 25 elements and num 10 that is 3.
        List<List<E>> results = new ArrayList<>(elements.size() / num + 1);

        for (int i = 0, size = elements.size(); i < size; i += num) {
            // The last chunk is cut at the list end; for size 25 the chunks are [0,10), [10,20),
            // [20,25).
            results.add(elements.subList(i, Math.min(i + num, elements.size())));
        }

        return results;
    }

    private void executeTask(Runnable runnable) {
        ALTThreadPool altThreadPool = ALTThreadPool.getInstance();
        altThreadPool.executeTask(runnable);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TacBatchExecution<?, ?> that = (TacBatchExecution<?, ?>) o;
        return singleNum == that.singleNum && Objects.equals(pgConnections, that.pgConnections)
                && Objects.equals(function, that.function);
    }

    @Override
    public int hashCode() {
        return Objects.hash(pgConnections, singleNum, function);
    }

    @Override
    public String toString() {
        return "TacBatchExecution{" +
                "pgConnections=" + pgConnections +
                ", singleNum=" + singleNum +
                ", function=" + function +
                '}';
    }
}
