/*
 * Enumerates the process creation modes: DISABLED, FORM and CALENDAR.
 */
package com.valdador.pwfl.calendar;

public enum ProcessCreateType {
    DISABLED,
    FORM,
    CALENDAR
}
