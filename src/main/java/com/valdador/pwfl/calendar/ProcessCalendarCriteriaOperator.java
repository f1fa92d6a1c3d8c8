/*
 * Comparison operators that a calendar criterion applies to its variable.
 */
package com.valdador.pwfl.calendar;

public enum ProcessCalendarCriteriaOperator {
    EQ,
    NE,
    LE,
    GE
}
