package com.valdador.pwfl.administration.scheduledtask.info.exceptions;

/**
 * Unchecked; carries the message shown to the caller.
 */
public class ScheduledTaskParameterException extends RuntimeException {

    public ScheduledTaskParameterException(Throwable cause) {
        super(cause);
    }
}
