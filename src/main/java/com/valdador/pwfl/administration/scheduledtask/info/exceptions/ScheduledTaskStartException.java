package com.valdador.pwfl.administration.scheduledtask.info.exceptions;

/**
 * Unchecked; carries the message shown to the caller.
 */
public class ScheduledTaskStartException extends RuntimeException {

    public ScheduledTaskStartException(String message) {
        super(message);
    }
}
