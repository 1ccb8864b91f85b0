package com.lanrilor.snest.sdk.annotation.meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Stand-in for the snest platform's model annotation (the platform cannot be had here). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Model {
    String name();

    String parent() default "";

    ModelType type() default ModelType.Data;

    String displayName() default "";

    String description() default "";

    enum ModelType {
        Data
    }
}
