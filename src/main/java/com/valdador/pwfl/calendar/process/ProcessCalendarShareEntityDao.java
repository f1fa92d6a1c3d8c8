/*
 * Declares the share queries the service needs beyond the generic editable DAO: an existence check
 * for duplicate shares and a lookup of every share of one calendar.
 */
package com.valdador.pwfl.calendar.process;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.support.EditableDao;

import java.util.List;

import javax.annotation.Nullable;

interface ProcessCalendarShareEntityDao extends EditableDao<ProcessCalendarShareEntity, Long> {
    boolean existsByCalendarUserAndGroup(ProcessCalendarEntity processCalendar, @Nullable User user, @Nullable UserGroup group);

    List<ProcessCalendarShareEntity> findByCalendarId(long calendarId);
}
