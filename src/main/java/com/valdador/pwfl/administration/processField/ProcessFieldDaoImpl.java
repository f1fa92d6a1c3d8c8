/*
 * Hibernate criteria lookups for process field rows of one process definition. The activity and
 * variable ids are matched with eqOrIsNull, so a null argument matches only rows whose column is
 * null, and a non-null argument matches only rows with that value. getProcessFields returns every
 * field of a process/activity pair, and getProcessField narrows that to one variable.
 */
package com.valdador.pwfl.administration.processField;

import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;
import java.util.Optional;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class ProcessFieldDaoImpl extends HibernateEditableDao<ProcessField, Long> implements ProcessFieldDao {

    @Override
    public Optional<ProcessField> getProcessField(String processDefId, String activityDefId, String variableId) {
        DetachedCriteria dc = DetachedCriteria.forClass(ProcessField.class);
        dc.add(Restrictions.eq("processDefId", processDefId));
        // A null activityDefId selects the process-level rows, the ones stored with no activity,
        // so they stay apart from the rows of each activity.
        dc.add(Restrictions.eqOrIsNull("activityDefId", activityDefId));
        dc.add(Restrictions.eqOrIsNull("variableId", variableId));
        // If nothing matches, the result list is empty, so the next step never calls get(0) on an
        // empty list.
        List<ProcessField> fields = findByCriteria(dc);
        // Zero matching rows give an empty result; when several rows match, the first one is
        // returned so the caller updates it rather than inserting another one.
        return Optional.ofNullable(fields.isEmpty() ? null : fields.get(0));
    }

    @Override
    public List<ProcessField> getProcessFields(String processDefId, String activityDefId) {
        DetachedCriteria dc = DetachedCriteria.forClass(ProcessField.class);
        dc.add(Restrictions.eq("processDefId", processDefId));
        dc.add(Restrictions.eqOrIsNull("activityDefId", activityDefId));
        // Callers get the fields in ascending position order, and filterProcessFields in the
        // service relies on that order.
        dc.addOrder(Order.asc("position"));
        return findByCriteria(dc);
    }
}
