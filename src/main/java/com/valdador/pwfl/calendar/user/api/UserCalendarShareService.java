package com.valdador.pwfl.calendar.user.api;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.calendar.exception.EmptyPropertyCalendarException;
import com.valdador.pwfl.calendar.exception.IllegalArgumentCalendarException;
import com.valdador.pwfl.calendar.exception.UnauthorizedCalendarOperationException;
import com.valdador.pwfl.calendar.exception.UserCalendarNotFoundException;
import com.valdador.pwfl.calendar.exception.UserCalendarShareAlreadyExistsException;
import com.valdador.pwfl.calendar.exception.UserCalendarShareNotFoundException;
import com.valdador.pwfl.calendar.resource.exception.UserGroupNotFoundException;
import com.valdador.pwfl.calendar.user.UserCalendarShare;
import com.valdador.pwfl.calendar.user.UserCalendarShareEntity;
import com.valdador.pwfl.support.EditableService;

import java.util.List;

/**
 * Service to manage calendar sharing between users and user groups.
 */
public interface UserCalendarShareService extends EditableService<UserCalendarShareEntity, Long> {

    /**
     * Retrieves list of entities ({@link UserCalendarShare#id}, {@link UserCalendarShare#calendarId} are null)
     * belonging to calendar.
     *
     * @param calId calendar id
     * @return set of share entities belonging to calendar
     */
    List<UserCalendarShare> getUserCalendarSharesForCalendar (long calId) throws UserCalendarNotFoundException;

    /**
     * Adds new share to calendar.
     *
     * @param share share details
     * @param user user creating share
     * @return the id of newly created user calendar share.
     *
     * @throws UnauthorizedCalendarOperationException when user has no permissions to create share
     * @throws EmptyPropertyCalendarException when one of share's properties is empty
     * @throws IllegalArgumentCalendarException when share's properties are not matching domain
     * @throws UserNotFoundException when user in share was not found for given id
     * @throws UserGroupNotFoundException when user group in share was not found for given id
     * @throws UserCalendarNotFoundException when calendar for share was not found for given id
     * @throws UserCalendarShareAlreadyExistsException when share already exists for given parameters
     */
    long addUserCalendarShare (UserCalendarShare share, User user)
            throws UnauthorizedCalendarOperationException, IllegalArgumentCalendarException, EmptyPropertyCalendarException, UserNotFoundException, UserGroupNotFoundException, UserCalendarShareAlreadyExistsException, UserCalendarNotFoundException;

    /**
     * Deletes calendar share.
     *
     * @param shareId share id
     * @param user user deleting share
     * @throws UserCalendarShareNotFoundException when share was not found for given id
     * @throws UnauthorizedCalendarOperationException when user has no permissions to delete share
     */
    void deleteUserCalendarShare (Long shareId, User user)
            throws UserCalendarShareNotFoundException, UnauthorizedCalendarOperationException;
}
