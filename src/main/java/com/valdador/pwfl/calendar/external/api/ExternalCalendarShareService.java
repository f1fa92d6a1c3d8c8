/*
 * Declares share management for external calendars on top of editable storage of
 * ExternalCalendarShareEntity keyed by Long. It covers listing the shares of one calendar, adding
 * a share on behalf of a user, and deleting one on behalf of a user.
 */
package com.valdador.pwfl.calendar.external.api;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.calendar.exception.EmptyPropertyCalendarException;
import com.valdador.pwfl.calendar.exception.ExternalCalendarNotFoundException;
import com.valdador.pwfl.calendar.exception.ExternalCalendarShareAlreadyExistsException;
import com.valdador.pwfl.calendar.exception.ExternalCalendarShareNotFoundException;
import com.valdador.pwfl.calendar.exception.IllegalArgumentCalendarException;
import com.valdador.pwfl.calendar.exception.UnauthorizedCalendarOperationException;
import com.valdador.pwfl.calendar.external.ExternalCalendarShare;
import com.valdador.pwfl.calendar.external.ExternalCalendarShareEntity;
import com.valdador.pwfl.calendar.resource.exception.UserGroupNotFoundException;
import com.valdador.pwfl.support.EditableService;

import java.util.List;

public interface ExternalCalendarShareService extends EditableService<ExternalCalendarShareEntity, Long> {

    /**
     * The primitive long id means a boxed null fails while being unboxed in the caller, before
     * this method runs.
     */
    List<ExternalCalendarShare> getExternalCalendarSharesForCalendar(long calendarId)
            throws ExternalCalendarNotFoundException;

    /**
     * The seven checked exceptions cover denied permission, illegal or empty properties, a missing
     * user, user group or calendar, and a share that already exists, and each one must be caught
     * or rethrown.
     */
    long addExternalCalendarShare(ExternalCalendarShare share, User user)
            throws UnauthorizedCalendarOperationException, IllegalArgumentCalendarException,
            EmptyPropertyCalendarException, UserNotFoundException, UserGroupNotFoundException,
            ExternalCalendarShareAlreadyExistsException, ExternalCalendarNotFoundException;

    void deleteExternalCalendarShare(Long shareId, User user)
            throws ExternalCalendarShareNotFoundException, UnauthorizedCalendarOperationException;

}
