/*
 * Calendar error that also records the name of the property found empty, exposed through a Lombok
 * getter.
 */
package com.valdador.pwfl.calendar.exception;

import com.valdador.pwfl.calendar.Calendar;

import lombok.Getter;

@Getter
public class EmptyPropertyCalendarException extends CalendarRuntimeException {

    private String property;

    public EmptyPropertyCalendarException(String property, String message, Calendar calendar) {
        super(message, calendar);
        this.property = property;
    }
}
