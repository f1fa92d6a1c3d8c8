/*
 * Adds view-calendar queries to the generic editable DAO: calendars visible to a user, a per-owner
 * name check, lookup by share link and a check for whether a search view is in use.
 */
package com.valdador.pwfl.calendar.view;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.support.EditableDao;

import java.util.List;
import java.util.Optional;

interface ViewCalendarEntityDao extends EditableDao<ViewCalendarEntity, Long> {
    List<ViewCalendarEntity> findByUser(User user);

    boolean existsCalendarWithSameNameAndOwner(String name, User owner);

    Optional<ViewCalendarEntity> findOneByShareLinkId(String shareLinkId);

    boolean existsByViewId(long viewId);
}
