/*
 * Data access for user calendar shares. It provides a duplicate-existence check in which user or
 * group may be null, and a lookup of all shares belonging to one calendar id.
 */
package com.valdador.pwfl.calendar.share;

import com.valdador.pwfl.calendar.user.UserCalendarShareEntity;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.calendar.user.UserCalendarEntity;
import com.valdador.pwfl.support.EditableDao;

import java.util.List;

import javax.annotation.Nullable;

public interface UserCalendarShareEntityDao
        extends EditableDao<UserCalendarShareEntity, Long> {

    boolean existsByCalendarUserAndGroup(UserCalendarEntity userCalendar, @Nullable User user, @Nullable UserGroup userGroup);

    List<UserCalendarShareEntity> findByCalendarId(long calendarId);
}
