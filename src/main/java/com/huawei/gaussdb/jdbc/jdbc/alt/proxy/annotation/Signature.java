/*
 * Annotation, kept at runtime, that pairs a method name with its ordered parameter types; args =
 * {} means a method with no arguments.
 */
package com.huawei.gaussdb.jdbc.jdbc.alt.proxy.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)

public @interface Signature {
    /**
     * method name
     */
    String name();

    /**
     * method paramters
     */
    Class<?>[] args();
}
