/*
 * Declares the lookups for field definitions beyond the generic edit operations: by owning
 * application object, by field type, and a duplicate-name check within one object.
 */
package com.valdador.pwfl.applications.appfield.dao;

import com.valdador.pwfl.applications.appfield.entity.ApplicationFieldDefinition;
import com.valdador.pwfl.applications.appfield.enums.FieldType;
import com.valdador.pwfl.support.EditableDao;

import java.util.List;

public interface ApplicationFieldDefinitionDao extends EditableDao<ApplicationFieldDefinition, Long> {

    List<ApplicationFieldDefinition> findByAppObjectId(Long appObjectId);

    List<ApplicationFieldDefinition> findByFieldType(FieldType fieldType);

    boolean existsByAppObjectIdAndName(Long appObjectId, String name);

}
