/*
 * Kinds of calendar criterion; stored by constant name in criterion rows.
 */
package com.valdador.pwfl.calendar;

public enum ProcessCalendarCriteriaType {
    BASIC,
    DATE
}
