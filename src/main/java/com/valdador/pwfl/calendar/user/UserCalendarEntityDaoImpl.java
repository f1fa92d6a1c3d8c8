/*
 * Implements the calendar queries as Hibernate detached criteria, which it hands to the inherited
 * find and count helpers.
 */
package com.valdador.pwfl.calendar.user;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;
import java.util.Optional;

import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.springframework.stereotype.Repository;

@Repository
class UserCalendarEntityDaoImpl extends HibernateEditableDao<UserCalendarEntity, Long> implements UserCalendarEntityDao {
	@Override
	public List<UserCalendarEntity> findByUser(final User user) {
		final DetachedCriteria detachedCriteria = DetachedCriteria.forClass(UserCalendarEntity.class);

		// A left outer join keeps calendars that have no shares, so a calendar the user owns still
		// matches when nobody else has access.
		detachedCriteria.createAlias(
				UserCalendarEntity.JOIN_SHARES,
				UserCalendarEntity.JOIN_SHARES,
				JoinType.LEFT_OUTER_JOIN
		);
		// A calendar matches when the user owns it, when it is shared with the user directly, or
		// when it is shared with any group the user belongs to.
		detachedCriteria.add(Restrictions.or(new Criterion[]{
				Restrictions.eq("owner", user),
				Restrictions.eq(UserCalendarEntity.JOIN_SHARES + ".user", user),
				Restrictions.in(UserCalendarEntity.JOIN_SHARES + ".group", user.getGroups())
		}));
		// The join yields one row per share, so without collapsing to distinct roots a calendar
		// with three matching shares would come back three times.
		detachedCriteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);

		return findByCriteria(detachedCriteria);
	}

	@Override
	public boolean existsCalendarWithSameNameAndOwner(final String name, final User owner) {
		final DetachedCriteria detachedCriteria = DetachedCriteria.forClass(UserCalendarEntity.class);

		detachedCriteria.add(Restrictions.eq("name", name));
		detachedCriteria.add(Restrictions.eq("owner", owner));

		// True when at least one calendar of this owner has exactly this name.
		return countByCriteria(detachedCriteria) > 0;
	}

	@Override
	public Optional<UserCalendarEntity> findOneByShareLinkId(final String shareLinkId) {
		final DetachedCriteria detachedCriteria = DetachedCriteria.forClass(UserCalendarEntity.class);

		detachedCriteria.add(Restrictions.eq("shareLinkId", shareLinkId));

		// A null from findOne becomes an empty Optional.
		return Optional.ofNullable(
				findOne(detachedCriteria)
		);
	}
}
