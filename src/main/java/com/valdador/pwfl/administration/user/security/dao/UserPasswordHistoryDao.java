/*
 * Data-access contract for UserPasswordHistory records with Long identifiers, adding nothing to
 * EditableDao.
 */
package com.valdador.pwfl.administration.user.security.dao;

import com.valdador.pwfl.administration.user.security.domain.UserPasswordHistory;
import com.valdador.pwfl.support.EditableDao;

public interface UserPasswordHistoryDao extends EditableDao<UserPasswordHistory, Long>
{
}
