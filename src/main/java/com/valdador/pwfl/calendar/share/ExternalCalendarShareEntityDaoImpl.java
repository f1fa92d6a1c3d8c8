/*
 * Hibernate implementation of share queries built from DetachedCriteria and the inherited
 * countByCriteria and findByCriteria helpers.
 */
package com.valdador.pwfl.calendar.share;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.calendar.ExternalCalendarEntity;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import javax.annotation.Nullable;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class ExternalCalendarShareEntityDaoImpl extends HibernateEditableDao<ExternalCalendarShareEntity, Long> implements ExternalCalendarShareEntityDao {

    @Override
    public boolean existsByCalendarUserAndGroup(ExternalCalendarEntity externalCalendar, @Nullable User user, @Nullable UserGroup userGroup) {
        DetachedCriteria criteria = DetachedCriteria.forClass(ExternalCalendarShareEntity.class)
                .add(Restrictions.eq("calendar", externalCalendar));

        // A null user adds no restriction, so shares for any user match; for example calendar C
        // with user null and group G matches a stored row (C, U1, G).
        if (user != null) {
            criteria.add(Restrictions.eq("user", user));
        }

        if (userGroup != null) {
            criteria.add(Restrictions.eq("group", userGroup));
        }

        // Any matching row makes this true, not only an exact calendar, user and group triple.
        return countByCriteria(criteria) > 0;
    }

    @Override
    public List<ExternalCalendarShareEntity> findByCalendarId(long calendarId) {
        DetachedCriteria criteria = DetachedCriteria.forClass(ExternalCalendarShareEntity.class)
                .add(Restrictions.eq("calendar.id", calendarId));
        return findByCriteria(criteria);
    }

}
