/*
 * Declares the contract for listing, adding and removing shares of a process calendar. Adding and
 * removing take the acting User, and their declared exceptions cover authorisation, missing or
 * invalid input, missing users or groups, and duplicate or missing shares.
 */
package com.valdador.pwfl.calendar.process.api;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.calendar.exception.EmptyPropertyCalendarException;
import com.valdador.pwfl.calendar.exception.IllegalArgumentCalendarException;
import com.valdador.pwfl.calendar.exception.ProcessCalendarNotFoundException;
import com.valdador.pwfl.calendar.exception.ProcessCalendarShareAlreadyExistsException;
import com.valdador.pwfl.calendar.exception.ProcessCalendarShareNotFoundException;
import com.valdador.pwfl.calendar.exception.UnauthorizedCalendarOperationException;
import com.valdador.pwfl.calendar.process.ProcessCalendarShare;
import com.valdador.pwfl.calendar.process.ProcessCalendarShareEntity;
import com.valdador.pwfl.calendar.resource.exception.UserGroupNotFoundException;
import com.valdador.pwfl.support.EditableService;

import java.util.List;

public interface ProcessCalendarShareService extends EditableService<ProcessCalendarShareEntity, Long> {

    /**
     * Works on the ProcessCalendarShare type, not the entity, and fails when the calendar id is
     * unknown.
     */
    List<ProcessCalendarShare> getProcessCalendarSharesForCalendar(long calendarId) throws ProcessCalendarNotFoundException;

    /**
     * Returns the new share's id as a primitive long. ProcessCalendarShareAlreadyExistsException
     * marks a duplicate share for the same calendar.
     */
    long addProcessCalendarShare(final ProcessCalendarShare share, final User user) throws
            UnauthorizedCalendarOperationException,
            IllegalArgumentCalendarException,
            EmptyPropertyCalendarException,
            UserNotFoundException,
            UserGroupNotFoundException,
            ProcessCalendarShareAlreadyExistsException,
            ProcessCalendarNotFoundException;

    /**
     * Takes the share's id rather than the calendar's, plus the acting user for authorisation.
     */
    void deleteProcessCalendarShare(final Long processCalendarShareId, final User user) throws
            ProcessCalendarShareNotFoundException,
            UnauthorizedCalendarOperationException;
}
