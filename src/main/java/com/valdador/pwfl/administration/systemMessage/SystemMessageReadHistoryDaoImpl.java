/*
 * Tells whether a read-history row exists for a user name and a system message id by counting
 * matching rows with a criteria query instead of loading them.
 */
package com.valdador.pwfl.administration.systemMessage;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class SystemMessageReadHistoryDaoImpl
        extends HibernateEditableDao<SystemMessageReadHistory, Long>
        implements SystemMessageReadHistoryDao {

    @Override
    public boolean exists(String userName, Long systemMessageId) {
        DetachedCriteria dc = DetachedCriteria.forClass(SystemMessageReadHistory.class);
        dc.add(Restrictions.eq("userName", userName));
        dc.add(Restrictions.eq("systemMessage.id", systemMessageId));
        // Any count above zero means read, so duplicate rows still give true.
        long historyReadCount = countByCriteria(dc);
        return historyReadCount > 0;
    }
}
