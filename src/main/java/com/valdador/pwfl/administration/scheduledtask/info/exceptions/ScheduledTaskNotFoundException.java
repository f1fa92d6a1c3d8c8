package com.valdador.pwfl.administration.scheduledtask.info.exceptions;

/**
 * Unchecked; carries the message shown to the caller.
 */
public class ScheduledTaskNotFoundException extends RuntimeException {

    public ScheduledTaskNotFoundException(String message) {
        super(message);
    }
}
