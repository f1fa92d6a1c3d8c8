/*
 * Data access for calendar shares: it adds an existence check by calendar and recipient, plus a
 * lookup of all shares of one calendar, to the inherited editable operations.
 */
package com.valdador.pwfl.calendar.view;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.support.EditableDao;

import java.util.List;

import javax.annotation.Nullable;

interface ViewCalendarShareEntityDao extends EditableDao<ViewCalendarShareEntity, Long> {

    boolean existsByCalendarUserAndGroup(ViewCalendarEntity calendar, @Nullable User user, @Nullable UserGroup group);

    List<ViewCalendarShareEntity> findByCalendarId(long calendarId);

}
