/*
 * Query methods for calendar shares on top of the generic editable DAO. A null user or group
 * argument to the existence check leaves that field unfiltered.
 */
package com.valdador.pwfl.calendar.user;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.support.EditableDao;

import java.util.List;

import javax.annotation.Nullable;

interface UserCalendarShareEntityDao extends EditableDao<UserCalendarShareEntity, Long> {
    boolean existsByCalendarUserAndGroup(UserCalendarEntity userCalendar, @Nullable User user,
        @Nullable UserGroup userGroup);

    List<UserCalendarShareEntity> findByCalendarId(long calendarId);
}
