/*
 * Service contract for sharing external calendars, extending the generic editable service over
 * share entities keyed by Long. It lists the shares of one calendar as ExternalCalendarShare
 * objects, adds a share given a User and returns a long, and deletes a share by id given a User.
 * The declared exceptions cover missing calendars, users, groups or shares, duplicate shares,
 * empty or illegal input, and unauthorized operations.
 */
package com.valdador.pwfl.calendar.share;

import com.valdador.pwfl.calendar.external.ExternalCalendarShare;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.calendar.exception.EmptyPropertyCalendarException;
import com.valdador.pwfl.calendar.exception.ExternalCalendarNotFoundException;
import com.valdador.pwfl.calendar.exception.IllegalArgumentCalendarException;
import com.valdador.pwfl.calendar.exception.UnauthorizedCalendarOperationException;
import com.valdador.pwfl.calendar.resource.exception.UserGroupNotFoundException;
import com.valdador.pwfl.calendar.share.exception.ExternalCalendarShareAlreadyExistsException;
import com.valdador.pwfl.calendar.share.exception.ExternalCalendarShareNotFoundException;
import com.valdador.pwfl.support.EditableService;

import java.util.List;

public interface ExternalCalendarShareService extends EditableService<ExternalCalendarShareEntity, Long> {

    /**
     * Throws ExternalCalendarNotFoundException rather than returning an empty list when the
     * calendar id is unknown.
     */
    List<ExternalCalendarShare> getExternalCalendarSharesForCalendar(long calendarId) throws ExternalCalendarNotFoundException;

    /**
     * Callers must handle seven checked exceptions; the User argument is passed separately from
     * the fields of the share being added.
     */
    long addExternalCalendarShare(ExternalCalendarShare externalCalendarShare, User user) throws UnauthorizedCalendarOperationException,
                                                                                                IllegalArgumentCalendarException, EmptyPropertyCalendarException,
                                                                                                UserNotFoundException, UserGroupNotFoundException,
                                                                                                ExternalCalendarShareAlreadyExistsException, ExternalCalendarNotFoundException;

    /**
     * Takes a boxed Long id, unlike the primitive long used for listing, so a null id compiles
     * here.
     */
    void deleteExternalCalendarShare(Long id, User user) throws ExternalCalendarShareNotFoundException, UnauthorizedCalendarOperationException;

}
