package com.lanrilor.snest.sdk;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Stand-in for the snest platform's SDK annotations (the platform cannot be had here). */
public final class SDK {

    private SDK() {
    }

    /** Declares a model class: the host addresses it by {@code name}. */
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

    /** Marks a service of a model (the host dispatches to public methods whether marked or not). */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface MethodService {
        String name() default "";

        String description() default "";
    }
}
