/*
 * Hibernate implementation of the criteria lookup, which filters criteria by the id of their
 * owning calendar.
 */
package com.valdador.pwfl.calendar;

import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class ProcessCalendarCriteriaEntityDaoImpl extends HibernateEditableDao<ProcessCalendarCriteriaEntity, Long>
        implements ProcessCalendarCriteriaEntityDao {

    @Override
    public List<ProcessCalendarCriteriaEntity> findByCalendarId(long calendarId) {
        // The "calendar.id" path compares against the calendar's id through the association, so
        // the caller needs only the id, not a loaded calendar.
        DetachedCriteria criteria = DetachedCriteria.forClass(ProcessCalendarCriteriaEntity.class)
                .add(Restrictions.eq("calendar.id", calendarId));
        return findByCriteria(criteria);
    }
}
