/*
 * Implements the view-calendar share queries with Hibernate DetachedCriteria, counting or listing
 * through helpers inherited from HibernateEditableDao.
 */
package com.valdador.pwfl.calendar.share;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.calendar.ViewCalendarEntity;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Repository;

@Repository
public class ViewCalendarShareEntityDaoImpl extends HibernateEditableDao<ViewCalendarShareEntity, Long> implements ViewCalendarShareEntityDao {

    @Override
    public boolean existsByCalendarUserAndGroup(ViewCalendarEntity viewCalendar, @Nullable User user, @Nullable UserGroup userGroup) {
        DetachedCriteria criteria = DetachedCriteria.forClass(ViewCalendarShareEntity.class)
                .add(Restrictions.eq("calendar", viewCalendar));
        if(user != null) {
            criteria.add(Restrictions.eq("user", user));
        }
        if(userGroup != null) {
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
