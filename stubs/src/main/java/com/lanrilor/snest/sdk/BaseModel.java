package com.lanrilor.snest.sdk;

/** Stand-in for the snest platform's typed model base class (the platform cannot be had here). */
public class BaseModel<T> {
}
