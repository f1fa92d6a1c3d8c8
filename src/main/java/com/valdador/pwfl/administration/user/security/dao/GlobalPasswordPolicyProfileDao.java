/*
 * Data-access contract for GlobalPasswordPolicyProfile entities keyed by Long; every operation is
 * inherited from EditableDao.
 */
package com.valdador.pwfl.administration.user.security.dao;

import com.valdador.pwfl.administration.user.security.domain.GlobalPasswordPolicyProfile;
import com.valdador.pwfl.support.EditableDao;

public interface GlobalPasswordPolicyProfileDao extends EditableDao<GlobalPasswordPolicyProfile, Long>
{
}
