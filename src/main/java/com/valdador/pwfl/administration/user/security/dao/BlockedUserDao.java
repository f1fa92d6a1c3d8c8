/*
 * Declares the data-access contract for BlockedUser entities keyed by Long, adding nothing beyond
 * EditableDao.
 */
package com.valdador.pwfl.administration.user.security.dao;

import com.valdador.pwfl.administration.user.security.domain.BlockedUser;
import com.valdador.pwfl.support.EditableDao;

public interface BlockedUserDao extends EditableDao<BlockedUser, Long>
{
}
