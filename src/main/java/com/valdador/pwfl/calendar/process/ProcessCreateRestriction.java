package com.valdador.pwfl.calendar.process;

/**
 * @param allowWorkdays defines if process can be created on workdays
 * @param allowSaturdays defines if process can be created on Saturdays
 * @param allowHolidays defines if process can be created on non working non Saturdays days
 */
public record ProcessCreateRestriction(boolean allowWorkdays, boolean allowSaturdays, boolean allowHolidays) {

    /**
     * The default allows creation on workdays only.
     */
    public static ProcessCreateRestriction defaultRestrictions() {
        return new ProcessCreateRestriction(true, false, false);
    }


}
