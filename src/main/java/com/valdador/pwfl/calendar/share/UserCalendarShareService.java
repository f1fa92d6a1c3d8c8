/*
 * Service contract for user calendar shares, with the same shape as the process calendar share
 * service: list a calendar's shares, add a share on behalf of a user, and delete a share on behalf
 * of a user. Each method declares the checked exceptions callers must handle, covering missing
 * calendars, users, groups or shares, invalid or empty share fields, duplicates, and callers not
 * allowed to act on the calendar.
 */
package com.valdador.pwfl.calendar.share;

import com.valdador.pwfl.calendar.user.UserCalendarShareEntity;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.calendar.exception.EmptyPropertyCalendarException;
import com.valdador.pwfl.calendar.exception.IllegalArgumentCalendarException;
import com.valdador.pwfl.calendar.exception.UnauthorizedCalendarOperationException;
import com.valdador.pwfl.calendar.exception.UserCalendarNotFoundException;
import com.valdador.pwfl.calendar.resource.exception.UserGroupNotFoundException;
import com.valdador.pwfl.calendar.share.exception.UserCalendarShareAlreadyExistsException;
import com.valdador.pwfl.calendar.share.exception.UserCalendarShareNotFoundException;
import com.valdador.pwfl.support.EditableService;

import java.util.List;

public interface UserCalendarShareService
        extends EditableService<UserCalendarShareEntity, Long> {

    /**
     * The declared exception covers a calendar id that does not exist.
     */
    List<UserCalendarShare> getUserCalendarSharesForCalendar(long calendarId) throws UserCalendarNotFoundException;

    /**
     * The user argument is the acting user. It is separate from the userName or groupName inside
     * userCalendarShare, which names who receives access.
     */
    long addUserCalendarShare(UserCalendarShare userCalendarShare, User user) throws UnauthorizedCalendarOperationException,
                                                                                     IllegalArgumentCalendarException,
                                                                                     EmptyPropertyCalendarException,
                                                                                     UserNotFoundException,
                                                                                     UserGroupNotFoundException,
                                                                                     UserCalendarShareAlreadyExistsException,
                                                                                     UserCalendarNotFoundException;

    /**
     * Takes the share id and the acting user. The declared exceptions cover a missing share and a
     * caller not permitted to delete it.
     */
    void deleteUserCalendarShare(Long id, User user) throws UserCalendarShareNotFoundException,
                                                            UnauthorizedCalendarOperationException;
}
