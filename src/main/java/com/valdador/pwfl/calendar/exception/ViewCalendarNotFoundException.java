/*
 * Not-found error for a view calendar, catchable as CalendarNotFoundException.
 */
package com.valdador.pwfl.calendar.exception;

public class ViewCalendarNotFoundException extends CalendarNotFoundException {
    public ViewCalendarNotFoundException(String message) {
        super(message);
    }
}
