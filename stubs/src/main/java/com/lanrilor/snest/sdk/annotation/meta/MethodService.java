package com.lanrilor.snest.sdk.annotation.meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Stand-in for the snest platform's service annotation (the platform cannot be had here). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MethodService {
    String name() default "";

    String description() default "";
}
