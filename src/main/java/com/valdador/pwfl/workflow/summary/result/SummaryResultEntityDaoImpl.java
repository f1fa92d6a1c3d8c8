/*
 * Implements the summary result queries with Hibernate: a criteria count tests for a task and
 * process pair, and an HQL bulk delete removes every row of a task.
 */
package com.valdador.pwfl.workflow.summary.result;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
class SummaryResultEntityDaoImpl extends HibernateEditableDao<SummaryResultEntity, Long>
        implements SummaryResultEntityDao {

    @Override
    public boolean existsResult(Long taskId, String processId) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(SummaryResultEntity.class)
                .add(Restrictions.eq("taskId", taskId))
                .add(Restrictions.eq("processId", processId));
        // Any count above zero means present, and the unique constraint keeps it at one at most.
        return countByCriteria(detachedCriteria) > 0;
    }

    @Override
    public void clearResults(Long taskId) {
        // The bulk delete runs directly in the database without loading entities, and a task with
        // no rows deletes nothing.
        getSession().createQuery("delete from SummaryResultEntity where taskId = :taskId")
                .setParameter("taskId", taskId)
                .executeUpdate();
    }
}
