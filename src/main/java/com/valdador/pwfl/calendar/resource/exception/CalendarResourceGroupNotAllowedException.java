/*
 * Unchecked exception that carries only the message passed by whoever throws it.
 */
package com.valdador.pwfl.calendar.resource.exception;

public class CalendarResourceGroupNotAllowedException extends RuntimeException {
    public CalendarResourceGroupNotAllowedException(String message) {
        super(message);
    }
}
