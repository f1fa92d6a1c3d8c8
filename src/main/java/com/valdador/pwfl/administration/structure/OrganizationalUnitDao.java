/*
 * Editable storage for organisational units keyed by Long ids, adding no methods.
 */
package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.support.EditableDao;

public interface OrganizationalUnitDao extends EditableDao<OrganizationalUnit, Long> {

}
