/*
 * Implements the share queries with Hibernate detached criteria and hands counting and listing to
 * the inherited HibernateEditableDao helpers.
 */
package com.valdador.pwfl.calendar.view;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Repository;

@Repository
class ViewCalendarShareEntityDaoImpl extends HibernateEditableDao<ViewCalendarShareEntity, Long>
    implements ViewCalendarShareEntityDao {

    /**
     * The calendar filter is always applied. Each non-null recipient adds an equality filter,
     * while a null one adds no filter at all, so a user with a null group matches any share of
     * that user on the calendar, whatever its group column holds.
     */
    @Override
    public boolean existsByCalendarUserAndGroup(ViewCalendarEntity viewCalendar, @Nullable User user,
                                                @Nullable UserGroup userGroup) {
        DetachedCriteria criteria = DetachedCriteria.forClass(ViewCalendarShareEntity.class)
            .add(Restrictions.eq("calendar", viewCalendar));
        if (user != null) {
            criteria.add(Restrictions.eq("user", user));
        }
        if (userGroup != null) {
            criteria.add(Restrictions.eq("group", userGroup));
        }
        return countByCriteria(criteria) > 0;
    }

    @Override
    public List<ViewCalendarShareEntity> findByCalendarId(long calendarId) {
        DetachedCriteria criteria = DetachedCriteria.forClass(ViewCalendarShareEntity.class)
            .add(Restrictions.eq("calendar.id", calendarId));
        return findByCriteria(criteria);
    }
}
