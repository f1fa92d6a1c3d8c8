/*
 * Registers a Spring repository named userDao that inherits all its User persistence, keyed by
 * Long, from HibernateEditableDao.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository("userDao")
public class UserDaoImpl extends HibernateEditableDao<User, Long> implements UserDao {

}
