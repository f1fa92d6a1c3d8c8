/*
 * Hibernate criteria queries over application-to-object assignments. One query lists an
 * application's assignments in display order with their objects fetched. Another lists an object's
 * assignments sorted by application name. A third finds the highest orderNo used within an
 * application.
 */
package com.valdador.pwfl.applications.appobject.dao;

import com.valdador.pwfl.applications.appobject.entity.ApplicationObjectAssign;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class ApplicationObjectAssignDaoImpl
    extends HibernateEditableDao<ApplicationObjectAssign, ApplicationObjectAssign.ApplicationObjectAssignId>
    implements ApplicationObjectAssignDao {

    @Override
    public List<ApplicationObjectAssign> findByApplicationIdOrderByOrderNo(Long applicationId) {
        DetachedCriteria dc = DetachedCriteria.forClass(ApplicationObjectAssign.class);
        // Loads each assignment's object in the same join, so reading it afterwards needs no
        // further query.
        dc.setFetchMode("applicationObject", FetchMode.JOIN);
        dc.add(Restrictions.eq("application.id", applicationId));
        dc.addOrder(Order.asc("orderNo"));
        // The object id breaks ties between equal orderNo values, keeping the order stable.
        dc.addOrder(Order.asc("applicationObjectId"));
        return findByCriteria(dc);
    }

    @Override
    public List<ApplicationObjectAssign> findByApplicationObjectIdOrderByApplicationName(Long objectId) {
        DetachedCriteria dc = DetachedCriteria.forClass(ApplicationObjectAssign.class);
        // The alias joins the application, which ordering by its name requires; id then settles
        // equal names.
        dc.createAlias("application", "application");
        dc.add(Restrictions.eq("applicationObject.id", objectId));
        dc.addOrder(Order.asc("application.name"));
        dc.addOrder(Order.asc("application.id"));
        return findByCriteria(dc);
    }

    @Override
    public Integer findMaxOrderNoForApplication(Long applicationId) {
        DetachedCriteria dc = DetachedCriteria.forClass(ApplicationObjectAssign.class);
        dc.add(Restrictions.eq("application.id", applicationId));
        dc.setProjection(Projections.max("orderNo"));
        // A max projection yields a single row, and it is null when the application has no
        // assignments.
        return (Integer) dc.getExecutableCriteria(getSession()).uniqueResult();
    }
}
