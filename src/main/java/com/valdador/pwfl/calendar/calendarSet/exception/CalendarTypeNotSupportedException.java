/*
 * Rejects a calendar type the calendar set code cannot handle; CalendarId throws it for DEFAULT.
 */
package com.valdador.pwfl.calendar.calendarSet.exception;

import com.valdador.pwfl.calendar.CalendarType;
import com.valdador.pwfl.support.ParametrizedRuntimeException;

public class CalendarTypeNotSupportedException extends ParametrizedRuntimeException {

    public CalendarTypeNotSupportedException(final CalendarType calendarType) {
        super("Calendar type [%s] is not supported".formatted(calendarType), "Podany_typ_kalendarza_nie_jest_wspierany", calendarType);
    }

}
