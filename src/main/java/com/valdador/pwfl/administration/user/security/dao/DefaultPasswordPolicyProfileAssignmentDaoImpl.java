/*
 * Implements DefaultPasswordPolicyProfileAssignmentDao with an empty body, so all persistence
 * behaviour is inherited from HibernateEditableDao bound to this entity and Long keys, while
 * @Repository lets Spring register it as a bean.
 */
package com.valdador.pwfl.administration.user.security.dao;

import com.valdador.pwfl.administration.user.security.domain.DefaultPasswordPolicyProfileAssignment;
import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
public class DefaultPasswordPolicyProfileAssignmentDaoImpl extends HibernateEditableDao<DefaultPasswordPolicyProfileAssignment, Long> implements DefaultPasswordPolicyProfileAssignmentDao 
{
}
