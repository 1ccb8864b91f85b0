/*
 * Method annotation, kept at runtime for reflection, holding an array of Signature entries; each
 * entry gives a method name and its exact parameter types.
 */
package com.huawei.gaussdb.jdbc.jdbc.alt.proxy.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)

public @interface Methods {
    /**
     * specify the target methods
     */
    Signature[] signatures();
}
