/*
 * Implements the share queries with Hibernate criteria. It counts or lists
 * ProcessCalendarShareEntity rows through methods inherited from HibernateEditableDao.
 */
package com.valdador.pwfl.calendar.process;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import javax.annotation.Nullable;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
class ProcessCalendarShareEntityDaoImpl extends HibernateEditableDao<ProcessCalendarShareEntity, Long>
        implements ProcessCalendarShareEntityDao {

    @Override
    public boolean existsByCalendarUserAndGroup(ProcessCalendarEntity processCalendar, @Nullable User user, @Nullable UserGroup userGroup) {
        DetachedCriteria criteria = DetachedCriteria.forClass(ProcessCalendarShareEntity.class)
                .add(Restrictions.eq("calendar", processCalendar));
        // A null user or group adds no restriction, so it matches any value rather than only a
        // null column. With the user set and the group null, any share of that user on the
        // calendar counts.
        if (user != null) {
            criteria.add(Restrictions.eq("user", user));
        }
        if (userGroup != null) {
            criteria.add(Restrictions.eq("group", userGroup));
        }
        return countByCriteria(criteria) > 0;
    }

    @Override
    public List<ProcessCalendarShareEntity> findByCalendarId(long calendarId) {
        // Filters on the calendar's id path, so no calendar entity has to be loaded first.
        DetachedCriteria criteria = DetachedCriteria.forClass(ProcessCalendarShareEntity.class)
                .add(Restrictions.eq("calendar.id", calendarId));

        return findByCriteria(criteria);
    }
}
