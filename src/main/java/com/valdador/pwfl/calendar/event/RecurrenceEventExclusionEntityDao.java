/*
 * Data access for recurrence-event exclusions, adding lookup of every exclusion attached to one
 * calendar event.
 */
package com.valdador.pwfl.calendar.event;

import com.valdador.pwfl.support.EditableDao;

import java.util.List;

public interface RecurrenceEventExclusionEntityDao extends EditableDao<RecurrenceEventExclusionEntity, Long> {

    List<RecurrenceEventExclusionEntity> findByEventId(Long eventId);

}
