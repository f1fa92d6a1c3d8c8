/*
 * Unchecked exception that carries only the caller's message and adds no fields.
 */
package com.valdador.pwfl.calendar.resource.exception;

public class CalendarResourceGroupPermissionException extends RuntimeException {
    public CalendarResourceGroupPermissionException(String message) {
        super(message);
    }
}
