/*
 * Hibernate criteria queries over the links between notification definitions and process
 * activities. Lookups go through the inherited finder, except the id projection, which runs on the
 * current session directly. Deletion loads matching rows and removes each one through the
 * inherited delete.
 */
package com.valdador.pwfl.notification;

import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.Collection;
import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class NotificationProcActDaoImpl
        extends HibernateEditableDao<NotificationProcActTable, Long>
        implements NotificationProcActDao
{

    @Override
    public List<String> findNotificationDefIdsByProcessDefId(String processDefId)
    {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(NotificationProcActTable.class);
        detachedCriteria.add(Restrictions.eq("processDefId", processDefId));
        // The distinct projection returns each definition id once, even when the process links it
        // to several activities; two activity rows with id "7" yield one "7".
        detachedCriteria.setProjection(Projections.distinct(
                Projections.property("notificationDefId"))
        );
        return detachedCriteria.getExecutableCriteria(getSession())
                .list();
    }

    @Override
    public List<NotificationProcActTable> findByNotificationDefIds(
            Collection<String> notificationDefIds)
    {
        // An empty collection returns an immutable empty list without querying, since an IN
        // restriction with no values would produce an empty SQL IN list.
        if(notificationDefIds.isEmpty()){
            return List.of();
        }
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(NotificationProcActTable.class);
        detachedCriteria.add(Restrictions.in("notificationDefId", notificationDefIds));
        return findByCriteria(detachedCriteria);
    }

    @Override
    public List<NotificationProcActTable> findByNotificationDefId(String notificationDefId)
    {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(NotificationProcActTable.class);
        detachedCriteria.add(Restrictions.eq("notificationDefId", notificationDefId));
        return findByCriteria(detachedCriteria);
    }

    @Override
    public void deleteByNotificationDefId(String notificationDefId)
    {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(NotificationProcActTable.class);
        detachedCriteria.add(Restrictions.eq("notificationDefId", notificationDefId));
        // Deletes row by row after loading, so each entity goes through the DAO's delete; no match
        // deletes nothing.
        findByCriteria(detachedCriteria)
                .forEach(this::delete);
    }
}
