/*
 * Declares lookups and bulk deletion of field values keyed by field definition, on top of the
 * generic editable DAO.
 */
package com.valdador.pwfl.applications.appinstance.dao;

import com.valdador.pwfl.applications.appinstance.entity.ApplicationFieldValue;
import com.valdador.pwfl.support.EditableDao;

public interface ApplicationFieldValueDao extends EditableDao<ApplicationFieldValue, Long> {

	void deleteByFieldDefinitionId(Long fieldDefinitionId);

	ApplicationFieldValue findByInstanceIdAndFieldDefinitionId(Long instanceId, Long fieldDefinitionId);

}
