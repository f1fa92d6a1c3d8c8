/*
 * Spring repository that reads and removes notification recipient rows through Hibernate criteria.
 * Each method builds a fresh DetachedCriteria on NotificationRecipientTable and passes it to the
 * inherited findByCriteria. Lookups match either on the notification definition id or on a
 * recipient value plus type pair. Deletion first loads the matching rows, then deletes them.
 */
package com.valdador.pwfl.notification;

import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.Collection;
import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class NotificationRecipientDaoImpl
        extends HibernateEditableDao<NotificationRecipientTable, Long> implements NotificationRecipientDao {

    @Override
    public List<NotificationRecipientTable> getRecipientsForResource(String resourceId, String recipientType) {
        // Both restrictions are joined with AND, so ("42", "group") finds only rows whose
        // recipientVal is "42" and whose recipientType is "group".
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(NotificationRecipientTable.class);
        detachedCriteria.add(Restrictions.eq("recipientVal", resourceId));
        detachedCriteria.add(Restrictions.eq("recipientType", recipientType));
        return findByCriteria(detachedCriteria);
    }

    @Override
    public List<NotificationRecipientTable> findByNotificationDefIds(Collection<String> notificationDefIds) {
        // An empty collection returns an immutable empty list straight away, so no IN restriction
        // with no values is ever built.
        if(notificationDefIds.isEmpty()) return List.of();
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(NotificationRecipientTable.class);
        detachedCriteria.add(Restrictions.in("notificationDefId", notificationDefIds));
        return findByCriteria(detachedCriteria);
    }

    @Override
    public List<NotificationRecipientTable> findByNotificationDefId(String notificationDefId) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(NotificationRecipientTable.class);
        detachedCriteria.add(Restrictions.eq("notificationDefId", notificationDefId));
        return findByCriteria(detachedCriteria);
    }

    @Override
    public void deleteByNotificationDefId(String notificationDefId) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(NotificationRecipientTable.class);
        detachedCriteria.add(Restrictions.eq("notificationDefId", notificationDefId));
        // Each loaded entity is passed one at a time to the inherited delete.
        findByCriteria(detachedCriteria).forEach(this::delete);
    }
}
