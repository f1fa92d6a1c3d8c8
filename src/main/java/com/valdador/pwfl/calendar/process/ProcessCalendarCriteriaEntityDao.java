/*
 * Storage for criteria rows, with an added lookup of every criterion belonging to one calendar id.
 */
package com.valdador.pwfl.calendar.process;

import com.valdador.pwfl.support.EditableDao;

import java.util.List;

interface ProcessCalendarCriteriaEntityDao extends EditableDao<ProcessCalendarCriteriaEntity, Long> {

    List<ProcessCalendarCriteriaEntity> findByCalendarId(long calendarId);

}
