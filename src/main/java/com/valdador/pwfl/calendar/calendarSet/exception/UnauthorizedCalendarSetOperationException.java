/*
 * Signals that a user lacks permission for an operation on a calendar set.
 */
package com.valdador.pwfl.calendar.calendarSet.exception;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarSetId;
import com.valdador.pwfl.support.ParametrizedRuntimeException;

public class UnauthorizedCalendarSetOperationException extends ParametrizedRuntimeException {

    public UnauthorizedCalendarSetOperationException(final User user, final CalendarSetId calendarSetId) {
        // The user's userName and the set id appear in the English text and are also passed as the
        // two message parameters.
        super("User [%s] does not have permissions to execute this operation on calendar set [%s]".formatted(user.getUserName(), calendarSetId.id()),
                "Uzytkownik_nie_ma_uprawnien_do_wykonania_akcji_na_tym_zestawie_kalendarzy", user.getUserName(), calendarSetId.id());
    }

}
