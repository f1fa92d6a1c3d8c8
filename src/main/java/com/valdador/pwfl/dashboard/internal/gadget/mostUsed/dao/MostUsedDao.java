/*
 * Declares data access for MostUsed entries and adds removal of every entry and access to the
 * Hibernate session factory.
 */
package com.valdador.pwfl.dashboard.internal.gadget.mostUsed.dao;

import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.entities.MostUsed;
import com.valdador.pwfl.support.EditableDao;

import org.hibernate.SessionFactory;

public interface MostUsedDao extends EditableDao<MostUsed, Long> {

    void deleteAll();
    SessionFactory getSessionFactory();
}
