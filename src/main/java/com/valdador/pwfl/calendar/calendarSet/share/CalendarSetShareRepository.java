/*
 * Stores and looks up calendar set shares in domain terms, keeping entity mapping and queries
 * behind this interface.
 */
package com.valdador.pwfl.calendar.calendarSet.share;

import com.valdador.pwfl.calendar.calendarSet.domain.CalendarSetId;
import com.valdador.pwfl.calendar.calendarSet.domain.share.CalendarSetShare;
import com.valdador.pwfl.calendar.calendarSet.domain.share.CalendarSetShareId;
import com.valdador.pwfl.calendar.calendarSet.domain.share.ShareTarget;

import java.util.List;
import java.util.Optional;

public interface CalendarSetShareRepository {

    List<CalendarSetShare> findByCalendarSetId(CalendarSetId calendarSetId);

    Optional<CalendarSetShare> findById(CalendarSetShareId calendarSetShareId);

    CalendarSetShare save(CalendarSetShare calendarSetShare);

    void delete(CalendarSetShareId calendarSetShareId);

    /**
     * Tells whether the given set already has a share for the same user or group; the service uses
     * it to reject duplicates.
     */
    boolean exists(CalendarSetId calendarSetId, ShareTarget shareTarget);

}
