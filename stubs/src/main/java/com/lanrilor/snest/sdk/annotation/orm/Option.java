package com.lanrilor.snest.sdk.annotation.orm;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for the snest platform's selection option (the platform cannot be had here). */
@Retention(RetentionPolicy.RUNTIME)
public @interface Option {
    String label();

    String value();
}
