/*
 * Hibernate implementation of the exclusion DAO; generic editing comes from the base class, and
 * only the per-event query is defined here.
 */
package com.valdador.pwfl.calendar.event;

import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class RecurrenceEventExclusionEntityDaoImpl
        extends HibernateEditableDao<RecurrenceEventExclusionEntity, Long>
        implements RecurrenceEventExclusionEntityDao {

    @Override
    public List<RecurrenceEventExclusionEntity> findByEventId(Long eventId) {
        var detachedCriteria = DetachedCriteria.forClass(RecurrenceEventExclusionEntity.class);
        // Filters on the id of the associated event through the property path, so no join has to
        // be written; a null eventId still goes into the equality restriction.
        detachedCriteria.add(Restrictions.eq("event.id", eventId));
        return findByCriteria(detachedCriteria);
    }

}
