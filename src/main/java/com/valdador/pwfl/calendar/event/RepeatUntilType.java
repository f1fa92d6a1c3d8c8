/*
 * Three ways a recurrence can end, carried as repeatUntilType.
 */
package com.valdador.pwfl.calendar.event;

public enum RepeatUntilType {

    NEVER,
    UNTIL_DAY,
    UNTIL_AFTER

}
