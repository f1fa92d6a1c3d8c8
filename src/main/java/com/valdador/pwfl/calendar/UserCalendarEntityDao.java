/*
 * Declares user calendar lookups: the calendars visible to a user, a check for a name already used
 * by an owner, and a single calendar by share link id, which is empty when none matches.
 */
package com.valdador.pwfl.calendar;

import com.valdador.pwfl.calendar.user.UserCalendarEntity;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.support.EditableDao;

import java.util.List;
import java.util.Optional;

public interface UserCalendarEntityDao extends EditableDao<UserCalendarEntity, Long> {
    List<UserCalendarEntity> findByUser(User user);

    boolean existsCalendarWithSameNameAndOwner(String name, User owner);

    Optional<UserCalendarEntity> findOneByShareLinkId(String shareLinkId);
}
