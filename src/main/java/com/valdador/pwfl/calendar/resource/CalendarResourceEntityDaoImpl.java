/*
 * Answers both existence questions by building Hibernate detached criteria on the resource entity
 * and treating any positive count from the inherited count helper as true.
 */
package com.valdador.pwfl.calendar.resource;

import static org.hibernate.criterion.DetachedCriteria.forClass;
import static org.hibernate.criterion.Restrictions.eq;
import static org.hibernate.criterion.Restrictions.isNotEmpty;
import static org.hibernate.criterion.Restrictions.or;

import com.valdador.pwfl.support.HibernateEditableDao;

import javax.annotation.Nullable;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
class CalendarResourceEntityDaoImpl extends HibernateEditableDao<CalendarResourceEntity, Long> implements CalendarResourceEntityDao {

	@Override
	public boolean existsResourceWithSameNameAndGroup(String resourceName, Long resourceGroupId, @Nullable Long resourceId) {
		DetachedCriteria detachedCriteria = DetachedCriteria.forClass(CalendarResourceEntity.class);
		detachedCriteria.add(Restrictions.eq("name", resourceName));
		detachedCriteria.add(Restrictions.eq("resourceGroup.id", resourceGroupId));

		// When an id is given, that row is left out, so a resource being renamed is not matched
		// against its own name; with null, every resource of that name in the group counts.
		if (resourceId != null) {
			detachedCriteria.add(Restrictions.ne("id", resourceId));
		}

		return countByCriteria(detachedCriteria) > 0;
	}

	@Override
	public boolean isResourceUsedByEventOrProcessReservation(long resourceId) {
		// Matches the single resource only when it has at least one linked calendar event or
		// process reservation.
		DetachedCriteria criteria = forClass(CalendarResourceEntity.class)
				.add(eq("id", resourceId))
				.add(or(
						isNotEmpty("userCalendarEvents"),
						isNotEmpty("processReservations")
				));
		return countByCriteria(criteria) > 0;
	}
}
