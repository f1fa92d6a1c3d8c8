/*
 * Unchecked, message-only error for an event operation that is not permitted.
 */
package com.valdador.pwfl.calendar.exception;

public class UnauthorizedEventOperationException extends RuntimeException {
    public UnauthorizedEventOperationException(String message) {
        super(message);
    }
}
