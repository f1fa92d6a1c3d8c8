/*
 * Implements the banned-entry queries with Hibernate. exists builds a criteria on user id, type
 * and param and counts the matches, and resetForUser removes a user's rows with one HQL bulk
 * delete.
 */
package com.valdador.pwfl.dashboard.internal.gadget.mostUsed.dao;

import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.entities.MostUsedBanned;
import com.valdador.pwfl.support.HibernateEditableDao;

import org.hibernate.Query;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class MostUsedBannedDaoImpl extends HibernateEditableDao<MostUsedBanned, Long> implements MostUsedBannedDao {

    @Override
    public boolean exists(MostUsedBanned mostUsedBanned) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(MostUsedBanned.class);
        detachedCriteria.add(Restrictions.eq("userId", mostUsedBanned.getUserId()));
        detachedCriteria.add(Restrictions.eq("type", mostUsedBanned.getType()));
        // A null param needs isNull, because SQL equality with NULL never matches, so a ban
        // without a param would never be found.
        detachedCriteria.add(mostUsedBanned.getParam() == null
                ? Restrictions.isNull("param")
                : Restrictions.eq("param", mostUsedBanned.getParam()));
        return countByCriteria(detachedCriteria) > 0;
    }

    @Override
    public void resetForUser(String userId) {
        Query query = getSession().createQuery("DELETE FROM MostUsedBanned WHERE userid=:userId");
        query.setString("userId", userId);
        // A bulk HQL delete bypasses the session cache, so MostUsedBanned objects already loaded
        // in this session are not updated or removed.
        query.executeUpdate();
    }
}
