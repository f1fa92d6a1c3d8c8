/*
 * Unchecked base error that carries the Calendar it concerns, readable through the Lombok getter.
 * The second constructor also keeps the underlying cause.
 */
package com.valdador.pwfl.calendar.exception;

import com.valdador.pwfl.calendar.Calendar;

import lombok.Getter;

@Getter
public class CalendarRuntimeException extends RuntimeException {

    private final Calendar calendar;

    public CalendarRuntimeException(String message, Calendar calendar) {
        super(message);
        this.calendar = calendar;
    }

    public CalendarRuntimeException(String message, Throwable cause, Calendar calendar) {
        super(message, cause);
        this.calendar = calendar;
    }
}
