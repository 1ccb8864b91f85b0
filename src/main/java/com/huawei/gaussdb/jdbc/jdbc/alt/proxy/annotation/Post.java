package com.huawei.gaussdb.jdbc.jdbc.alt.proxy.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention lets the proxy find this marker on a handler method by reflection.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)

/**
 * mark method to be called after target methods
 */
public @interface Post {

}
