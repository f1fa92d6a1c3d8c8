/*
 * Hibernate implementation of the application DAO that lists every application by display order,
 * using the shared criteria support of its base class.
 */
package com.valdador.pwfl.applications.application.dao;

import com.valdador.pwfl.applications.application.entity.Application;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.springframework.stereotype.Repository;

@Repository
public class ApplicationDaoImpl extends HibernateEditableDao<Application, Long>
    implements ApplicationDao {

    @Override
    public List<Application> findAllOrderByOrderNo() {
        DetachedCriteria dc = DetachedCriteria.forClass(Application.class);
        dc.addOrder(Order.asc("orderNo"));
        // Sorting by id as well gives applications with equal orderNo a fixed, repeatable order.
        dc.addOrder(Order.asc("id"));
        return findByCriteria(dc);
    }
}
