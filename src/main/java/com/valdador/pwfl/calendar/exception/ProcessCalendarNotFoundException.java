/*
 * Not-found error for a process calendar, catchable as CalendarNotFoundException.
 */
package com.valdador.pwfl.calendar.exception;

public class ProcessCalendarNotFoundException extends CalendarNotFoundException {
    public ProcessCalendarNotFoundException(String message) {
        super(message);
    }
}
