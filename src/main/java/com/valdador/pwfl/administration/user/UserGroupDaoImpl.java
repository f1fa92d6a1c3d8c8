/*
 * Spring repository bean named userGroupDao that inherits all its behaviour from
 * HibernateEditableDao, typed to UserGroup entities with Long ids.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository("userGroupDao")
public class UserGroupDaoImpl extends HibernateEditableDao<UserGroup, Long> implements UserGroupDao {

}
