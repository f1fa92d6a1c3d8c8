/*
 * Declares override lookups and deletes keyed by application, application object or field
 * definition. The object-level methods reach the object through each override's field definition.
 */
package com.valdador.pwfl.applications.appfield.dao;

import com.valdador.pwfl.applications.appfield.entity.ApplicationFieldOverride;
import com.valdador.pwfl.support.EditableDao;

import java.util.List;

public interface ApplicationFieldOverrideDao extends EditableDao<ApplicationFieldOverride, Long> {

    List<ApplicationFieldOverride> findByApplicationIdAndAppObjectId(Long applicationId, Long appObjectId);

    /**
     * Returns one override or null, relying on there being at most one per application and
     * definition.
     */
    ApplicationFieldOverride findByApplicationIdAndFieldDefinitionId(Long applicationId, Long fieldDefinitionId);

    void deleteByApplicationIdAndAppObjectId(Long applicationId, Long appObjectId);

    void deleteByApplicationId(Long applicationId);

    void deleteByAppObjectId(Long appObjectId);

    void deleteByFieldDefinitionId(Long fieldDefinitionId);

}
