/*
 * Signals that no calendar set share exists for the given id.
 */
package com.valdador.pwfl.calendar.calendarSet.exception;

import com.valdador.pwfl.calendar.calendarSet.domain.share.CalendarSetShareId;
import com.valdador.pwfl.support.ParametrizedRuntimeException;

public class CalendarSetShareNotFoundException extends ParametrizedRuntimeException {

    public CalendarSetShareNotFoundException(final CalendarSetShareId  calendarSetShareId) {
        // Arguments are the English message, a message key and the share id as parameter.
        super("Calendar set share [%s] not found".formatted(calendarSetShareId.id()), "Nie_znaleziono_udostepnienia_zestawu_kalendarzy", calendarSetShareId.id());
    }

}
