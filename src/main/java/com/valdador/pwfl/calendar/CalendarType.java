/*
 * Kinds of calendar, used as keys for the service maps and returned by calendar subclasses.
 */
package com.valdador.pwfl.calendar;

public enum CalendarType {
    VIEW,
    PROCESS,
    USER,
    DEFAULT,
    EXTERNAL
}
