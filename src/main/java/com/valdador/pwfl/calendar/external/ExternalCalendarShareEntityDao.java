/*
 * Declares the share queries: a duplicate check by calendar plus an optional user or group, and a
 * listing of all shares of one calendar by its id.
 */
package com.valdador.pwfl.calendar.external;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.support.EditableDao;

import java.util.List;

import javax.annotation.Nullable;

interface ExternalCalendarShareEntityDao extends EditableDao<ExternalCalendarShareEntity, Long> {
    boolean existsByCalendarUserAndGroup(ExternalCalendarEntity externalCalendar, @Nullable User user, @Nullable UserGroup userGroup);

    List<ExternalCalendarShareEntity> findByCalendarId(long calendarId);
}
