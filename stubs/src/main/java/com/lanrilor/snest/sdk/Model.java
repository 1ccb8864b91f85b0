package com.lanrilor.snest.sdk;

/** Stand-in for the snest platform's model base class (the platform cannot be had here). */
public class Model {
}
