/*
 * Holds three flags for whether process creation is allowed on workdays, Saturdays and holidays.
 */
package com.valdador.pwfl.calendar;

public record ProcessCreateRestriction(boolean allowWorkdays,
                                       boolean allowSaturdays,
                                       boolean allowHolidays) {

    /**
     * Allows workdays only.
     */
    public static ProcessCreateRestriction defaultRestrictions() {
        return new ProcessCreateRestriction(true, false, false);
    }
}
