/*
 * Hibernate-backed implementation of GlobalPasswordPolicyProfileDao; having no members, it relies
 * wholly on HibernateEditableDao, and @Repository lets Spring detect it as a bean.
 */
package com.valdador.pwfl.administration.user.security.dao;

import com.valdador.pwfl.administration.user.security.domain.GlobalPasswordPolicyProfile;
import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
public class GlobalPasswordPolicyProfileDaoImpl extends HibernateEditableDao<GlobalPasswordPolicyProfile, Long> implements GlobalPasswordPolicyProfileDao
{
}
