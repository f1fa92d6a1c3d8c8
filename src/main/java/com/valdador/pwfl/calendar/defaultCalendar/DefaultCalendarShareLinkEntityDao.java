/*
 * Lookups for share link rows by their owner or by their link id, each returning empty when no row
 * matches, added to the shared editable DAO operations.
 */
package com.valdador.pwfl.calendar.defaultCalendar;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.support.EditableDao;

import java.util.Optional;

interface DefaultCalendarShareLinkEntityDao extends EditableDao<DefaultCalendarShareLinkEntity, Long> {

	Optional<DefaultCalendarShareLinkEntity> findOneByUser(User user);

	Optional<DefaultCalendarShareLinkEntity> findOneByShareLinkId(String shareLinkId);
}
