/*
 * Editable persistence for roles, plus lookup by their three identifying strings.
 */
package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.support.EditableDao;

public interface RoleDao extends EditableDao<Role, Long> {

    Role getRole(String packageId, String processDefId, String roleId);
}
