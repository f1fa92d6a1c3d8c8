/*
 * Hibernate implementation of the failed-login lookup, built on the criteria search of the generic
 * Hibernate DAO.
 */
package com.valdador.pwfl.administration.user.security.dao;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.security.PersistentFailedLoggingRegister;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class PersistentFailedLoggingRegisterDaoImpl extends HibernateEditableDao<PersistentFailedLoggingRegister, Long>
        implements PersistentFailedLoggingRegisterDao {

    /**
     * The user's attempts, oldest first.
     */
    @Override
    public List<PersistentFailedLoggingRegister> getByUser(User user) {
        DetachedCriteria dc = DetachedCriteria.forClass(PersistentFailedLoggingRegister.class);
        // The match is on the user's objectId, not on the User entity, so only the id needs to be
        // set; a null user throws NullPointerException here.
        dc.add(Restrictions.eq("user.objectId", user.getObjectId()));
        dc.addOrder(Order.asc("attemptDate"));
        return findByCriteria(dc);
    }
}
