/*
 * Repository bean for UserPasswordPolicyProfile; its empty class body means every operation comes
 * from HibernateEditableDao typed to this entity and Long keys.
 */
package com.valdador.pwfl.administration.user.security.dao;

import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfile;
import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
public class UserPasswordPolicyProfileDaoImpl extends HibernateEditableDao<UserPasswordPolicyProfile, Long> implements UserPasswordPolicyProfileDao
{
}
