/*
 * Runs the share queries with Hibernate criteria. The existence check counts matching rows, and
 * the lookup lists every share of a calendar by its id.
 */
package com.valdador.pwfl.calendar.user;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Repository;

@Repository
class UserCalendarShareEntityDaoImpl extends HibernateEditableDao<UserCalendarShareEntity, Long>
    implements UserCalendarShareEntityDao {

    @Override
    public boolean existsByCalendarUserAndGroup(UserCalendarEntity userCalendar, @Nullable User user,
                                                @Nullable UserGroup userGroup) {
        DetachedCriteria criteria = DetachedCriteria.forClass(UserCalendarShareEntity.class)
                .add(Restrictions.eq("calendar", userCalendar));

        // A null user or group adds no condition. With both null, the check is true when the
        // calendar has any share at all.
        if (user != null) {
            criteria.add(Restrictions.eq("user", user));
        }

        if (userGroup != null) {
            criteria.add(Restrictions.eq("group", userGroup));
        }

        return countByCriteria(criteria) > 0;
    }

    @Override
    public List<UserCalendarShareEntity> findByCalendarId(long calendarId) {
        // Matches on the calendar's id through the association, so the calendar entity need not be
        // loaded.
        DetachedCriteria criteria = DetachedCriteria.forClass(UserCalendarShareEntity.class)
                .add(Restrictions.eq("calendar.id", calendarId));

        return findByCriteria(criteria);
    }
}
