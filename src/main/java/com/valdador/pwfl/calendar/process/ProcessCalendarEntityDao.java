/*
 * Declares the calendar queries beyond the generic edit operations: calendars visible to a user, a
 * per-owner name check and lookup by share link.
 */
package com.valdador.pwfl.calendar.process;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.support.EditableDao;

import java.util.List;
import java.util.Optional;

interface ProcessCalendarEntityDao extends EditableDao<ProcessCalendarEntity, Long> {
    List<ProcessCalendarEntity> findByUser(User user);
    boolean existsCalendarWithSameNameAndOwner(String name, User owner);
    Optional<ProcessCalendarEntity> findOneByShareLinkId(String shareLinkId);
}
