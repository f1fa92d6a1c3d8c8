/*
 * Declares the service contract for view-calendar shares on top of the generic EditableService for
 * ViewCalendarShareEntity. It covers listing a calendar's shares, adding a share on behalf of an
 * acting user, and deleting one on behalf of an acting user.
 */
package com.valdador.pwfl.calendar.share;

import com.valdador.pwfl.calendar.view.ViewCalendarShare;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.calendar.exception.EmptyPropertyCalendarException;
import com.valdador.pwfl.calendar.exception.IllegalArgumentCalendarException;
import com.valdador.pwfl.calendar.exception.UnauthorizedCalendarOperationException;
import com.valdador.pwfl.calendar.exception.ViewCalendarNotFoundException;
import com.valdador.pwfl.calendar.resource.exception.UserGroupNotFoundException;
import com.valdador.pwfl.calendar.share.exception.ViewCalendarShareAlreadyExistsException;
import com.valdador.pwfl.calendar.share.exception.ViewCalendarShareNotFoundException;
import com.valdador.pwfl.support.EditableService;

import java.util.List;

public interface ViewCalendarShareService extends EditableService<ViewCalendarShareEntity, Long> {

    /**
     * Declares ViewCalendarNotFoundException for an unknown calendar id.
     */
    List<ViewCalendarShare> getViewCalendarSharesForCalendar(long calendarId) throws ViewCalendarNotFoundException;

    /**
     * Takes the acting user alongside the share and returns a long. The declared exceptions cover
     * an unauthorized caller, invalid or empty fields, an unknown user or group, a duplicate share
     * and an unknown calendar.
     */
    long addViewCalendarShare(ViewCalendarShare viewCalendarShare, User user) throws UnauthorizedCalendarOperationException, IllegalArgumentCalendarException, EmptyPropertyCalendarException, UserNotFoundException, UserGroupNotFoundException, ViewCalendarShareAlreadyExistsException, ViewCalendarNotFoundException;

    /**
     * Declares failures for an unknown share id and for a caller not allowed to delete that share.
     */
    void deleteViewCalendarShare(Long id, User user) throws ViewCalendarShareNotFoundException, UnauthorizedCalendarOperationException;


}
