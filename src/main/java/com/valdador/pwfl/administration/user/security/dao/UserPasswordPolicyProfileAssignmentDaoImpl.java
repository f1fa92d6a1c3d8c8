/*
 * Implements UserPasswordPolicyProfileAssignmentDao through HibernateEditableDao with an empty
 * body, so callers injecting the interface receive only inherited operations; @Repository marks it
 * for Spring component scanning.
 */
package com.valdador.pwfl.administration.user.security.dao;

import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfileAssignment;
import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
public class UserPasswordPolicyProfileAssignmentDaoImpl extends HibernateEditableDao<UserPasswordPolicyProfileAssignment, Long>
        implements UserPasswordPolicyProfileAssignmentDao
{
}
