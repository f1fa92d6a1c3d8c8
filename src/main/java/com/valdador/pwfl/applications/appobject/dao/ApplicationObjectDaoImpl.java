/*
 * Hibernate criteria implementation of the application object lookups. Shared objects are the ones
 * with no owning application; the other query filters by the owner's id.
 */
package com.valdador.pwfl.applications.appobject.dao;

import com.valdador.pwfl.applications.appobject.entity.ApplicationObject;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class ApplicationObjectDaoImpl extends HibernateEditableDao<ApplicationObject, Long>
    implements ApplicationObjectDao {

    @Override
    public List<ApplicationObject> findSharedObjects() {
        DetachedCriteria dc = DetachedCriteria.forClass(ApplicationObject.class);
        // A null owningApplication is what marks an object as shared.
        dc.add(Restrictions.isNull("owningApplication"));
        return findByCriteria(dc);
    }

    @Override
    public List<ApplicationObject> findByOwningApplicationId(Long applicationId) {
        DetachedCriteria dc = DetachedCriteria.forClass(ApplicationObject.class);
        // Matches on the owner's id, so no application entity needs to be loaded.
        dc.add(Restrictions.eq("owningApplication.id", applicationId));
        return findByCriteria(dc);
    }
}
