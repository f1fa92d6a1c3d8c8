/*
 * Unchecked wrapper for a date-resolving failure; its message is taken from the wrapped cause.
 */
package com.valdador.pwfl.calendar.exception;

public class DateResolvingException extends RuntimeException {
    public DateResolvingException(Throwable cause) {
        super(cause);
    }
}
