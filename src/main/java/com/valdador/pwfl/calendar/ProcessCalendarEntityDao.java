/*
 * Declares the calendar-specific queries on top of the generic editable DAO: calendars visible to
 * a user, a name check per owner, and lookup by share link id.
 */
package com.valdador.pwfl.calendar;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.support.EditableDao;

import java.util.List;
import java.util.Optional;

public interface ProcessCalendarEntityDao extends EditableDao<ProcessCalendarEntity, Long> {

    List<ProcessCalendarEntity> findByUser(User user);

    boolean existsCalendarWithSameNameAndOwner(String name, User user);

    Optional<ProcessCalendarEntity> findOneByShareLinkId(String shareLinkId);
}
