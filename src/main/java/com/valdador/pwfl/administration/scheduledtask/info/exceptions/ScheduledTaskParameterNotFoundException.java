package com.valdador.pwfl.administration.scheduledtask.info.exceptions;

/**
 * Unchecked; carries the message shown to the caller.
 */
public class ScheduledTaskParameterNotFoundException extends RuntimeException {

    public ScheduledTaskParameterNotFoundException(String message) {
        super(message);
    }

    public ScheduledTaskParameterNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
