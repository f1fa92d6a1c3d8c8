/*
 * Declares view-calendar share queries beyond the generic EditableDao operations. These are a
 * duplicate check by calendar, user and group, and a lookup of all shares of one calendar by its
 * id.
 */
package com.valdador.pwfl.calendar.share;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.calendar.ViewCalendarEntity;
import com.valdador.pwfl.support.EditableDao;

import java.util.List;

import javax.annotation.Nullable;

public interface ViewCalendarShareEntityDao extends EditableDao<ViewCalendarShareEntity, Long> {

    boolean existsByCalendarUserAndGroup(ViewCalendarEntity calendar, @Nullable User user, @Nullable UserGroup userGroup);

    List<ViewCalendarShareEntity> findByCalendarId(long calendarId);

}
