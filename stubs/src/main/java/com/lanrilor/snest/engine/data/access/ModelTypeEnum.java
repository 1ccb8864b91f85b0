package com.lanrilor.snest.engine.data.access;

/** Stand-in for the snest platform's model kinds (the platform cannot be had here). */
public enum ModelTypeEnum {
    Buss
}
