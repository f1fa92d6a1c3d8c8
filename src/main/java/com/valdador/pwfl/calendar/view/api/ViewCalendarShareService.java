/*
 * Service contract for sharing a view calendar. It covers listing the shares of one calendar, plus
 * adding and deleting shares on behalf of a user.
 */
package com.valdador.pwfl.calendar.view.api;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.calendar.exception.EmptyPropertyCalendarException;
import com.valdador.pwfl.calendar.exception.IllegalArgumentCalendarException;
import com.valdador.pwfl.calendar.exception.UnauthorizedCalendarOperationException;
import com.valdador.pwfl.calendar.exception.ViewCalendarNotFoundException;
import com.valdador.pwfl.calendar.exception.ViewCalendarShareAlreadyExistsException;
import com.valdador.pwfl.calendar.exception.ViewCalendarShareNotFoundException;
import com.valdador.pwfl.calendar.resource.exception.UserGroupNotFoundException;
import com.valdador.pwfl.calendar.view.ViewCalendarShare;
import com.valdador.pwfl.calendar.view.ViewCalendarShareEntity;
import com.valdador.pwfl.support.EditableService;

import java.util.List;

public interface ViewCalendarShareService extends EditableService<ViewCalendarShareEntity, Long> {

    List<ViewCalendarShare> getViewCalendarSharesForCalendar(long viewCalendarId)
            throws ViewCalendarNotFoundException;

    /**
     * The declared exceptions include a missing calendar, user or user group, empty or illegal
     * properties, an existing identical share, and a user not allowed to share.
     */
    long addViewCalendarShare(ViewCalendarShare viewCalendarShare, User user)
            throws UnauthorizedCalendarOperationException, IllegalArgumentCalendarException,
            EmptyPropertyCalendarException, UserNotFoundException, UserGroupNotFoundException,
            ViewCalendarShareAlreadyExistsException, ViewCalendarNotFoundException;

    /**
     * Fails with ViewCalendarShareNotFoundException for an unknown id, and with
     * UnauthorizedCalendarOperationException when the given user may not delete the share.
     */
    void deleteViewCalendarShare(Long viewCalendarShareId, User user)
            throws ViewCalendarShareNotFoundException, UnauthorizedCalendarOperationException;

}
