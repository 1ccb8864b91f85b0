package com.lanrilor.snest.engine.exception;

/** Stand-in for the snest platform's user-facing exception (the platform cannot be had here). */
public class UserException extends RuntimeException {

    public UserException(String message) {
        super(message);
    }
}
