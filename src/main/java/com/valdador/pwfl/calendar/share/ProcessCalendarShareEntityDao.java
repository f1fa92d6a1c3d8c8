/*
 * Share-specific queries on top of the generic EditableDao operations: a duplicate check and a
 * lookup of every share of one calendar.
 */
package com.valdador.pwfl.calendar.share;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.calendar.ProcessCalendarEntity;
import com.valdador.pwfl.support.EditableDao;

import java.util.List;

import javax.annotation.Nullable;

public interface ProcessCalendarShareEntityDao extends EditableDao<ProcessCalendarShareEntity, Long> {

    /**
     * A null user or group is left out of the match rather than matched as null.
     */
    boolean existsByCalendarUserAndGroup(
            ProcessCalendarEntity calendar,
            @Nullable User user,
            @Nullable UserGroup group);

    List<ProcessCalendarShareEntity> findByCalendarId(long calendarId);
}
