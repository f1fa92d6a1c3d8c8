/*
 * Answers the share queries with Hibernate detached criteria, which it hands to the count and find
 * helpers of the inherited editable DAO.
 */
package com.valdador.pwfl.calendar.external;

import static org.hibernate.criterion.Restrictions.eq;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import javax.annotation.Nullable;

import org.hibernate.criterion.DetachedCriteria;
import org.springframework.stereotype.Repository;

@Repository
class ExternalCalendarShareEntityDaoImpl extends HibernateEditableDao<ExternalCalendarShareEntity, Long> implements ExternalCalendarShareEntityDao {
    @Override
    public boolean existsByCalendarUserAndGroup(ExternalCalendarEntity externalCalendar, @Nullable User user, @Nullable UserGroup userGroup) {
        final DetachedCriteria criteria = DetachedCriteria.forClass(ExternalCalendarShareEntity.class)
                .add(eq("calendar", externalCalendar));
        // A null user or group adds no restriction, so the match widens: with both null, any share
        // of the calendar counts as existing.
        if (user != null) {
            criteria.add(eq("user", user));
        }
        if (userGroup != null) {
            criteria.add(eq("group", userGroup));
        }

        return countByCriteria(criteria) > 0;
    }

    @Override
    public List<ExternalCalendarShareEntity> findByCalendarId(long calendarId) {
        // Filters on the id of the joined calendar, so callers need only the id rather than a
        // loaded calendar entity.
        final DetachedCriteria criteria = DetachedCriteria.forClass(ExternalCalendarShareEntity.class)
                .add(eq("calendar.id", calendarId));

        return findByCriteria(criteria);
    }
}
