/*
 * Registers a Spring repository named domainDao that inherits all its Domain persistence, keyed by
 * Long, from HibernateEditableDao.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository("domainDao")
public class DomainDaoImpl extends HibernateEditableDao<Domain, Long> implements DomainDao {

}
