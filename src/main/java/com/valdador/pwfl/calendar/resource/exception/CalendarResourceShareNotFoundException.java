/*
 * Unchecked exception that carries only the caller's message and adds no fields.
 */
package com.valdador.pwfl.calendar.resource.exception;

public class CalendarResourceShareNotFoundException extends RuntimeException {
    public CalendarResourceShareNotFoundException(String message) {
        super(message);
    }
}
