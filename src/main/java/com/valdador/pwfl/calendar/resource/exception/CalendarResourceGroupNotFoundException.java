/*
 * Unchecked exception with a plain message; the group service declares it on lookup, create,
 * update and delete.
 */
package com.valdador.pwfl.calendar.resource.exception;

public class CalendarResourceGroupNotFoundException extends RuntimeException {
    public CalendarResourceGroupNotFoundException(String message) {
        super(message);
    }
}
