/*
 * Data-access contract for UserPasswordPolicyProfileAssignment entities keyed by Long, declaring
 * no methods beyond those of EditableDao.
 */
package com.valdador.pwfl.administration.user.security.dao;

import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfileAssignment;
import com.valdador.pwfl.support.EditableDao;

public interface UserPasswordPolicyProfileAssignmentDao extends EditableDao<UserPasswordPolicyProfileAssignment, Long> 
{
}
