/*
 * Answers share queries with Hibernate criteria on UserCalendarShareEntity. Both queries filter by
 * calendar, and the existence check adds a user or group filter only for the arguments that are
 * non-null, then counts the matches.
 */
package com.valdador.pwfl.calendar.share;

import com.valdador.pwfl.calendar.user.UserCalendarShareEntity;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.calendar.user.UserCalendarEntity;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Repository;

@Repository
public class UserCalendarShareEntityDaoImpl
        extends HibernateEditableDao<UserCalendarShareEntity, Long>
        implements UserCalendarShareEntityDao {

    @Override
    public boolean existsByCalendarUserAndGroup(UserCalendarEntity userCalendar,
                                                @Nullable User user,
                                                @Nullable UserGroup userGroup) {
        var criteria = DetachedCriteria.forClass(UserCalendarShareEntity.class)
                .add(Restrictions.eq("calendar", userCalendar));

        // A null argument adds no restriction. With a user given and a null group, any share for
        // that calendar and user matches whatever its group. With both null, any share on the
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
    public List<UserCalendarShareEntity> findByCalendarId(long calendarId) {
        // Filters on the calendar.id property path, so only the id is needed, not a loaded
        // calendar entity.
        var criteria = DetachedCriteria.forClass(UserCalendarShareEntity.class)
                .add(Restrictions.eq("calendar.id", calendarId));

        return findByCriteria(criteria);
    }
}
