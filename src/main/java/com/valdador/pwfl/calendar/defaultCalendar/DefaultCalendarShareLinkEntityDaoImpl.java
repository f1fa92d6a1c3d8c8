/*
 * Hibernate implementation of the share link lookups: each method builds a detached criteria with
 * a single equality restriction and wraps the result of findOne in an Optional, so a null result
 * becomes empty.
 */
package com.valdador.pwfl.calendar.defaultCalendar;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.Optional;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
class DefaultCalendarShareLinkEntityDaoImpl extends HibernateEditableDao<DefaultCalendarShareLinkEntity, Long>
		implements DefaultCalendarShareLinkEntityDao {

	@Override
	public Optional<DefaultCalendarShareLinkEntity> findOneByUser(User user) {
		DetachedCriteria detachedCriteria = DetachedCriteria.forClass(DefaultCalendarShareLinkEntity.class);
		// The property name must match the entity field user; the restriction compares the
		// associated user entity.
		detachedCriteria.add(Restrictions.eq("user", user));

		return Optional.ofNullable(findOne(detachedCriteria));
	}

	@Override
	public Optional<DefaultCalendarShareLinkEntity> findOneByShareLinkId(String shareLinkId) {
		DetachedCriteria detachedCriteria = DetachedCriteria.forClass(DefaultCalendarShareLinkEntity.class);
		// Matches the exact link id string that the export path receives.
		detachedCriteria.add(Restrictions.eq("shareLinkId", shareLinkId));

		return Optional.ofNullable(findOne(detachedCriteria));
	}

}
