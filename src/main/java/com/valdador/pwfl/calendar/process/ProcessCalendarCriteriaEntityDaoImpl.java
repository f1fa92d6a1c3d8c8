/*
 * Hibernate DAO for criteria rows. Its one method filters on the id of the calendar association
 * through a detached criteria and returns every match.
 */
package com.valdador.pwfl.calendar.process;

import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
class ProcessCalendarCriteriaEntityDaoImpl extends HibernateEditableDao<ProcessCalendarCriteriaEntity, Long>
        implements ProcessCalendarCriteriaEntityDao {

    @Override
    public List<ProcessCalendarCriteriaEntity> findByCalendarId(long calendarId) {
        // The "calendar.id" path reaches the owning calendar's id through the many-to-one
        // association.
        DetachedCriteria criteria = DetachedCriteria.forClass(ProcessCalendarCriteriaEntity.class)
                .add(Restrictions.eq("calendar.id", calendarId));
        return findByCriteria(criteria);
    }
}
