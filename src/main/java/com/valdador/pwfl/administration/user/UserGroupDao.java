/*
 * DAO for UserGroup entities with Long ids; it adds nothing to EditableDao.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.support.EditableDao;

public interface UserGroupDao extends EditableDao<UserGroup, Long> {

}
