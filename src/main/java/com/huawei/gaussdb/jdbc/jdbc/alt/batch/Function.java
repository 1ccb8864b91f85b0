package com.huawei.gaussdb.jdbc.jdbc.alt.batch;

/**
 * Single-method function used by the batch classes to map one element to one result.
 */
public interface Function<E, T> {
    /**
     * Applies this function to the given element.
     *
     * @param e the element
     * @return the result
     */
    T apply(E e);
}
