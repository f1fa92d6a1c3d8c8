/*
 * Hibernate implementation of execution lookups and deletes keyed by scheduled task id.
 */
package com.valdador.pwfl.administration.scheduledtask.dao;

import com.valdador.pwfl.administration.scheduledtask.domain.ScheduledTaskExecutionEntity;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class ScheduledTaskExecutionDAOImpl extends HibernateEditableDao<ScheduledTaskExecutionEntity, Long> implements ScheduledTaskExecutionDAO {

    @Override
    public List<ScheduledTaskExecutionEntity> getByScheduledTaskId(long scheduledTaskId) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(ScheduledTaskExecutionEntity.class);
        // Matches on the scheduledTaskId property with no ordering added.
        detachedCriteria.add(Restrictions.eq("scheduledTaskId", scheduledTaskId));
        return findByCriteria(detachedCriteria);
    }

    @Override
    public void deleteByScheduledTaskId(long scheduledTaskId) {
        // A bulk HQL delete runs as one statement in the database without loading entities.
        // Executions already loaded in the session are therefore not updated, and no entity
        // cascades run.
        getSession()
                .createQuery("delete from ScheduledTaskExecutionEntity where scheduledTaskId = :scheduledTaskId")
                .setParameter("scheduledTaskId", scheduledTaskId)
                .executeUpdate();
    }

}
