/*
 * Spring-registered implementation of UserPasswordHistoryDao whose behaviour comes entirely from
 * HibernateEditableDao, parameterised with UserPasswordHistory and Long keys.
 */
package com.valdador.pwfl.administration.user.security.dao;

import com.valdador.pwfl.administration.user.security.domain.UserPasswordHistory;
import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
public class UserPasswordHistoryDaoImpl extends HibernateEditableDao<UserPasswordHistory, Long> implements UserPasswordHistoryDao 
{
}
