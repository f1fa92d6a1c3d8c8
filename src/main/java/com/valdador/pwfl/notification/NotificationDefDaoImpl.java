/*
 * Hibernate-backed notification definition data access; all behaviour comes from the generic
 * Hibernate editable DAO.
 */
package com.valdador.pwfl.notification;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
public class NotificationDefDaoImpl extends HibernateEditableDao<NotificationDefTable, Long>
        implements NotificationDefDao
{

}
