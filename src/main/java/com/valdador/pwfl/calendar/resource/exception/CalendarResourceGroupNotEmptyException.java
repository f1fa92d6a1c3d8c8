/*
 * Unchecked exception with a plain message; the group service declares it on group deletion.
 */
package com.valdador.pwfl.calendar.resource.exception;

public class CalendarResourceGroupNotEmptyException extends RuntimeException {
    public CalendarResourceGroupNotEmptyException(String message) {
        super(message);
    }
}
