/*
 * Contract for process calendar shares: listing a calendar's shares, adding one on behalf of a
 * user and deleting one. These sit on top of the generic EditableService operations for
 * ProcessCalendarShareEntity.
 */
package com.valdador.pwfl.calendar.share;

import com.valdador.pwfl.calendar.process.ProcessCalendarShare;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.calendar.exception.EmptyPropertyCalendarException;
import com.valdador.pwfl.calendar.exception.IllegalArgumentCalendarException;
import com.valdador.pwfl.calendar.exception.ProcessCalendarNotFoundException;
import com.valdador.pwfl.calendar.exception.UnauthorizedCalendarOperationException;
import com.valdador.pwfl.calendar.resource.exception.UserGroupNotFoundException;
import com.valdador.pwfl.calendar.share.exception.ProcessCalendarShareAlreadyExistsException;
import com.valdador.pwfl.calendar.share.exception.ProcessCalendarShareNotFoundException;
import com.valdador.pwfl.support.EditableService;

import java.util.List;

public interface ProcessCalendarShareService extends EditableService<ProcessCalendarShareEntity, Long> {

    /**
     * Declares ProcessCalendarNotFoundException for a calendar id that does not resolve.
     */
    List<ProcessCalendarShare> getProcessCalendarSharesForCalendar(long calendarId)
            throws ProcessCalendarNotFoundException;

    /**
     * Returns a long for the new share. The declared exceptions cover a caller who may not share,
     * an illegal or missing user-or-group target, an unknown user or group, an existing share and
     * an unknown calendar.
     */
    long addProcessCalendarShare(ProcessCalendarShare processCalendarShare, User user)
            throws UnauthorizedCalendarOperationException, IllegalArgumentCalendarException,
            EmptyPropertyCalendarException, UserNotFoundException, UserGroupNotFoundException,
            ProcessCalendarShareAlreadyExistsException, ProcessCalendarNotFoundException;

    /**
     * Takes the share id and the acting user, and declares exceptions for an unknown share and for
     * a caller not allowed to delete.
     */
    void deleteProcessCalendarShare(Long id, User user)
            throws ProcessCalendarShareNotFoundException, UnauthorizedCalendarOperationException;
}
