/*
 * Operators a criterion stores by constant name, so renaming one breaks persisted rows.
 */
package com.valdador.pwfl.calendar.process;

public enum ProcessCalendarCriteriaOperator {
    EQ, NE, LE, GE
}
