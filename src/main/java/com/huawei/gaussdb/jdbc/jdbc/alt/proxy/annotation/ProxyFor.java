/*
 * Type annotation, kept at runtime, whose value lists the classes a Replayable handler is declared
 * for; one handler may list several classes.
 */
package com.huawei.gaussdb.jdbc.jdbc.alt.proxy.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)

public @interface ProxyFor {
    /**
     * specify the target class
     */
    Class<?>[] value();
}
