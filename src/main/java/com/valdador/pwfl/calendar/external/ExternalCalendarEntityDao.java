/*
 * Query contract for external calendars: the calendars a user can see, and a lookup by public
 * share link.
 */
package com.valdador.pwfl.calendar.external;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.support.EditableDao;

import java.util.List;
import java.util.Optional;

interface ExternalCalendarEntityDao extends EditableDao<ExternalCalendarEntity, Long> {

    List<ExternalCalendarEntity> findByUser(User user);

    Optional<ExternalCalendarEntity> findOneByShareLinkId(String shareLinkId);
}
