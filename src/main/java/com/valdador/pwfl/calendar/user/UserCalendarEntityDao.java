/*
 * Declares the calendar queries beyond generic editing: calendars visible to a user, a
 * duplicate-name check per owner, and lookup by share link.
 */
package com.valdador.pwfl.calendar.user;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.support.EditableDao;

import java.util.List;
import java.util.Optional;

interface UserCalendarEntityDao extends EditableDao<UserCalendarEntity, Long> {
	List<UserCalendarEntity> findByUser(User owner);

	boolean existsCalendarWithSameNameAndOwner(String name, User owner);

	Optional<UserCalendarEntity> findOneByShareLinkId(String shareLinkId);
}
