/*
 * Data-access contract for external calendar share rows: an existence check by calendar with
 * optional user and group, and a listing by calendar id.
 */
package com.valdador.pwfl.calendar.share;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.calendar.ExternalCalendarEntity;
import com.valdador.pwfl.support.EditableDao;

import java.util.List;

import javax.annotation.Nullable;

public interface ExternalCalendarShareEntityDao extends EditableDao<ExternalCalendarShareEntity, Long> {

    /**
     * A null user or group means that field is not filtered, not that it must be null.
     */
    boolean existsByCalendarUserAndGroup(ExternalCalendarEntity calendar, @Nullable User user, @Nullable UserGroup group);

    List<ExternalCalendarShareEntity> findByCalendarId(long calendarId);

}
