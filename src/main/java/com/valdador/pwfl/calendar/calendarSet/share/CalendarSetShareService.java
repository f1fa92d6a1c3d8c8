package com.valdador.pwfl.calendar.calendarSet.share;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarSetId;
import com.valdador.pwfl.calendar.calendarSet.domain.share.CalendarSetShare;
import com.valdador.pwfl.calendar.calendarSet.domain.share.CalendarSetShareId;

import java.util.List;

/**
 * Service for managing what User has access to what CalendarSet. Only the owner
 * of the CalendarSet posses rights to manage shares.
 *
 */
public interface CalendarSetShareService {

    /**
     * Gets list of all shares for provided calendarSet.
     *
     * @param calendarSetId id of CalendarSet
     * @param sharedBy      user that i the owner of the CalendarSet
     * @return list of shares
     */
    List<CalendarSetShare> getSharesForCalendarSet(CalendarSetId calendarSetId, User sharedBy);

    /**
     * Creates new CalendarSetShare. It does not allow for Owner to self-share
     * the CalendarSet.
     *
     * @param calendarSetShare a CalendarSetShare to be created
     * @param sharedBy         a user that tries to create share
     * @return created CalendarSetShare
     */
    CalendarSetShare createCalendarSetShare(CalendarSetShare calendarSetShare, User sharedBy);

    /**
     * Deletes CalendarSetShare.
     *
     * @param calendarSetShareId id of CalendarSetShare to be deleted
     * @param deletedBy          a user that tries to delete CalendarSetShare
     */
    void deleteCalendarSetShare(CalendarSetShareId calendarSetShareId, User deletedBy);

}
