/*
 * Unchecked exception that carries only the caller's message and adds no fields.
 */
package com.valdador.pwfl.calendar.resource.exception;

public class CalendarResourceShareAlreadyExistsException extends RuntimeException {
    public CalendarResourceShareAlreadyExistsException(String message) {
        super(message);
    }
}
