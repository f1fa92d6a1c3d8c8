/*
 * Signals a missing calendar set, looked up either by id or by share link.
 */
package com.valdador.pwfl.calendar.calendarSet.exception;

import com.valdador.pwfl.calendar.calendarSet.domain.CalendarSetId;
import com.valdador.pwfl.calendar.calendarSet.domain.ShareLinkId;
import com.valdador.pwfl.support.ParametrizedRuntimeException;

public class CalendarSetNotFoundException extends ParametrizedRuntimeException {

    /**
     * Passes an English message, a message key and the id as its parameter.
     */
    public CalendarSetNotFoundException(final CalendarSetId calendarSetId) {
        super("Calendar set [%s] not found".formatted(calendarSetId.id()), "Nie_znaleziono_zestawu_kalendarzy", calendarSetId.id());
    }

    /**
     * Same pattern, with the share link value as the parameter.
     */
    public CalendarSetNotFoundException(final ShareLinkId shareLinkId) {
        super("Calendar set not found by link [%s]".formatted(shareLinkId.shareLinkId()), "Nie_znaleziono_zestawu_kalendarzy_pod_wskazanym_linkiem", shareLinkId.shareLinkId());
    }

}
