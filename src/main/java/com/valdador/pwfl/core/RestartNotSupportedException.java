/*
 * Unchecked exception for a restart that is unavailable or has failed.
 */
package com.valdador.pwfl.core;

public class RestartNotSupportedException extends RuntimeException {

    public RestartNotSupportedException() {
        super("Restart is not supported");
    }

    public RestartNotSupportedException(String message) {
        super(message);
    }

    /**
     * Appends the cause's message to the default text, so a cause saying boom gives "Restart is
     * not supported: boom".
     */
    public RestartNotSupportedException(Throwable cause) {
        this("Restart is not supported: " + cause.getMessage(), cause);
    }

    public RestartNotSupportedException(String message, Throwable cause) {
        super(message, cause);
    }
}
