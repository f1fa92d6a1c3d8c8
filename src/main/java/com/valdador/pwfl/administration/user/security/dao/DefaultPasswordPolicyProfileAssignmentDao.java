/*
 * Data-access contract for DefaultPasswordPolicyProfileAssignment entities with Long keys,
 * declaring no methods beyond those inherited from EditableDao.
 */
package com.valdador.pwfl.administration.user.security.dao;

import com.valdador.pwfl.administration.user.security.domain.DefaultPasswordPolicyProfileAssignment;
import com.valdador.pwfl.support.EditableDao;

public interface DefaultPasswordPolicyProfileAssignmentDao  extends EditableDao<DefaultPasswordPolicyProfileAssignment, Long>
{
}
