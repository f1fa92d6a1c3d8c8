package com.valdador.pwfl.calendar.process;

/**
 * Specified on calendar level
 * if process can be created from calendar and what type of process editor to open
 */
public enum ProcessCreateType {
    /**
     * Creating processes from this calendar is turned off.
     */
    DISABLED,
    FORM,
    CALENDAR
}
