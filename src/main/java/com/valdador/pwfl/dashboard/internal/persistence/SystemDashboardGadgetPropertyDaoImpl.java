/*
 * Looks up a user's stored properties for system dashboard gadgets with Hibernate criteria, either
 * all of them or only those of one system gadget id; both return lists, empty when nothing
 * matches.
 */
package com.valdador.pwfl.dashboard.internal.persistence;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.dashboard.internal.SystemDashboardGadgetProperty;
import com.valdador.pwfl.dashboard.persistence.SystemDashboardGadgetPropertyDao;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class SystemDashboardGadgetPropertyDaoImpl extends HibernateEditableDao<SystemDashboardGadgetProperty, Long>
        implements SystemDashboardGadgetPropertyDao {

    @Override
    public List<SystemDashboardGadgetProperty> getByUser(User user) {
        DetachedCriteria criteria = DetachedCriteria.forClass(SystemDashboardGadgetProperty.class);
        criteria.add(Restrictions.eq("user", user));
        return findByCriteria(criteria);
    }

    @Override
    public List<SystemDashboardGadgetProperty> getByUserAndSystemGadgetId(User user, String systemGadgetId) {
        DetachedCriteria criteria = DetachedCriteria.forClass(SystemDashboardGadgetProperty.class);
        criteria.add(Restrictions.eq("user", user));
        // The result is a list, so several property rows of the same gadget for one user all come
        // back.
        criteria.add(Restrictions.eq("systemGadgetId", systemGadgetId));
        return findByCriteria(criteria);
    }

}
