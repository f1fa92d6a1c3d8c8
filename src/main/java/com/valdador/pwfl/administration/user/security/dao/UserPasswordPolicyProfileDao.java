/*
 * Data-access contract for UserPasswordPolicyProfile entities with Long identifiers, inheriting
 * every operation from EditableDao.
 */
package com.valdador.pwfl.administration.user.security.dao;

import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfile;
import com.valdador.pwfl.support.EditableDao;

public interface UserPasswordPolicyProfileDao extends EditableDao<UserPasswordPolicyProfile, Long>
{
}
