/*
 * Declares the substitutionDao repository bean, whose empty body takes all behaviour from
 * HibernateEditableDao parameterised with Substitution and Long.
 */
package com.valdador.pwfl.administration.substitution;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

/**
 * Components can inject this bean by the explicit name substitutionDao.
 */
@Repository("substitutionDao")
public class SubstitutionDaoImpl extends HibernateEditableDao<Substitution, Long> implements SubstitutionDao {
}
