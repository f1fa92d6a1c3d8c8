/*
 * Data access for process calendar criteria, adding a lookup of all criteria that belong to one
 * calendar.
 */
package com.valdador.pwfl.calendar;

import com.valdador.pwfl.support.EditableDao;

import java.util.List;

public interface ProcessCalendarCriteriaEntityDao extends EditableDao<ProcessCalendarCriteriaEntity, Long> {

    List<ProcessCalendarCriteriaEntity> findByCalendarId(long calendarId);

}
