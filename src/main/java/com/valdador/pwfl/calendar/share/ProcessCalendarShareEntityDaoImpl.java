/*
 * Hibernate criteria versions of the two process calendar share queries, built on
 * HibernateEditableDao's countByCriteria and findByCriteria.
 */
package com.valdador.pwfl.calendar.share;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.calendar.ProcessCalendarEntity;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import javax.annotation.Nullable;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class ProcessCalendarShareEntityDaoImpl extends HibernateEditableDao<ProcessCalendarShareEntity, Long>
        implements ProcessCalendarShareEntityDao {

    @Override
    public boolean existsByCalendarUserAndGroup(ProcessCalendarEntity processCalendar, @Nullable User user,
            @Nullable UserGroup userGroup) {
        final DetachedCriteria criteria = DetachedCriteria.forClass(ProcessCalendarShareEntity.class)
                .add(Restrictions.eq("calendar", processCalendar));
        // Each null argument drops its restriction. With a user given and group null, any share of
        // that calendar for that user counts, whatever its group column holds. With both null, any
        // share of the calendar counts.
        if (user != null) {
            criteria.add(Restrictions.eq("user", user));
        }
        if (userGroup != null) {
            criteria.add(Restrictions.eq("group", userGroup));
        }
        // Existence means a count above zero.
        return countByCriteria(criteria) > 0;
    }

    @Override
    public List<ProcessCalendarShareEntity> findByCalendarId(long calendarId) {
        // The calendar.id path lets the caller pass only the id, without a loaded calendar entity.
        final DetachedCriteria criteria = DetachedCriteria.forClass(ProcessCalendarShareEntity.class)
                .add(Restrictions.eq("calendar.id", calendarId));
        return findByCriteria(criteria);
    }

}
