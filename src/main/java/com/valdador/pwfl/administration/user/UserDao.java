/*
 * DAO for User entities with Long ids; it adds nothing to EditableDao.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.support.EditableDao;

public interface UserDao extends EditableDao<User, Long> {

}
