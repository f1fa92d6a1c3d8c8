/*
 * Declares the queries for stored external calendar events: fetching one calendar's events that
 * overlap a time interval, and deleting all events of a calendar.
 */
package com.valdador.pwfl.calendar.event;

import com.valdador.pwfl.support.EditableDao;

import java.time.OffsetDateTime;
import java.util.List;

public interface ExternalCalendarEventEntityDao extends EditableDao<ExternalCalendarEventEntity, Long> {

    List<ExternalCalendarEventEntity> getEventsForExternalCalendarByInterval(Long calendarId, OffsetDateTime fromDateTime, OffsetDateTime toDateTime);

    void removeAllByCalendarId(Long calendarId);

}
