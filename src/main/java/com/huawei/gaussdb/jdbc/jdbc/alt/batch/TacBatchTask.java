package com.huawei.gaussdb.jdbc.jdbc.alt.batch;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

/**
 * The type Tac batch task.
 *
 * @param <E> the element type
 * @param <T> the result element type
 */
public class TacBatchTask<E, T> implements Runnable {
    private final List<E> elements;
    private final Function<E, T> function;
    private final List<T> results;

    private final CountDownLatch countDownLatch;

    private RuntimeException failure;

    /**
     * Instantiates a new Tac batch task.
     *
     * @param elements       the elements
     * @param function       the function
     * @param countDownLatch the latch counted down when the task is done
     */
    public TacBatchTask(List<E> elements, Function<E, T> function,
                        CountDownLatch countDownLatch) {
        this.elements = elements;
        this.function = function;
        this.results = new ArrayList<>();
        this.countDownLatch = countDownLatch;
    }

    /**
     * If apply throws, the rest of the elements are skipped, the failure is kept for the caller
     * and the latch is still counted down.
     */
    @Override
    public void run() {
        try {
            for (E element : elements) {
                T result = function.apply(element);
                // Results are written by the pool thread; the caller reads them only after the latch,
                // which makes these writes visible.
                results.add(result);
            }
        } catch (RuntimeException e) {
            failure = e;
            throw e;
        } finally {
            countDownLatch.countDown();
        }
    }

    /**
     * Gets results.
     *
     * @return the results
     */
    public List<T> getResults() {
        return results;
    }

    /**
     * Gets the exception that stopped the task, or null when every element was applied.
     *
     * @return the failure
     */
    public RuntimeException getFailure() {
        return failure;
    }

    /**
     * Equality covers the mutable results list and the latch, so it changes while the task runs.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TacBatchTask<?, ?> that = (TacBatchTask<?, ?>) o;
        return Objects.equals(elements, that.elements) && Objects.equals(function, that.function)
                && Objects.equals(results, that.results)
                && Objects.equals(countDownLatch, that.countDownLatch);
    }

    @Override
    public int hashCode() {
        return Objects.hash(elements, function, results, countDownLatch);
    }

    @Override
    public String toString() {
        return "TacBatchTask{" +
                "elements=" + elements +
                ", function=" + function +
                ", results=" + results +
                ", countDownLatch=" + countDownLatch +
                '}';
    }
}
