package com.lanrilor.snest.engine.exception;

/** Stand-in for the snest platform's application exception (the platform cannot be had here). */
public class AppException extends RuntimeException {

    public AppException(String message) {
        super(message);
    }

    public AppException(Throwable cause) {
        super(cause);
    }

    public AppException(String message, Throwable cause) {
        super(message, cause);
    }

    /** The message with each {@code {}} replaced by the next argument, as slf4j formats it. */
    public AppException(String format, Object... args) {
        super(org.slf4j.helpers.MessageFormatter.arrayFormat(format, args).getMessage());
    }
}
