/*
 * Hibernate-backed EmailConfigurationDao registered as a Spring repository, with every operation
 * inherited from HibernateEditableDao.
 */
package com.valdador.pwfl.administration.email.configuration;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
public class EmailConfigurationDaoImpl extends HibernateEditableDao<EmailConfiguration, Long> implements EmailConfigurationDao {
}
