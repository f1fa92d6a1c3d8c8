/*
 * DAO contract that adds, on top of the generic editable DAO, a lookup of the external calendars a
 * user can reach.
 */
package com.valdador.pwfl.calendar;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.support.EditableDao;

import java.util.List;

public interface ExternalCalendarEntityDao extends EditableDao<ExternalCalendarEntity, Long> {

    List<ExternalCalendarEntity> findByUser(User user);

}
