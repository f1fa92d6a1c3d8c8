/*
 * Declares the operations on an object's field definitions: reading, creating and updating single
 * fields, saving a whole field list together with the form grid row count and label layout,
 * reading and saving per-application overrides of an object's fields, deleting those overrides,
 * and listing nesting edges between objects. Every field call takes the owning object id, and the
 * override calls take the application id as well.
 */
package com.valdador.pwfl.applications.appfield.service;

import com.valdador.pwfl.applications.appfield.dto.ApplicationFieldDefinitionDto;
import com.valdador.pwfl.applications.appfield.dto.ApplicationObjectNestingEdgeDto;
import com.valdador.pwfl.applications.appobject.enums.FormLabelLayout;

import java.util.List;

public interface ApplicationFieldDefinitionService {
    List<ApplicationFieldDefinitionDto> getFieldsByAppObjectId(Long appObjectId);
    ApplicationFieldDefinitionDto getFieldById(Long appObjectId, Long fieldId);
    ApplicationFieldDefinitionDto createField(Long appObjectId, ApplicationFieldDefinitionDto dto);
    ApplicationFieldDefinitionDto updateField(Long appObjectId, Long fieldId, ApplicationFieldDefinitionDto dto);
    /**
     * Saves the whole field list of an object at once, together with the form grid's row count and a
     * label layout.
     */
    List<ApplicationFieldDefinitionDto> saveFields(Long appObjectId, List<ApplicationFieldDefinitionDto> fields,
                                                    Integer formCreatorGridRows, FormLabelLayout labelLayout);

    List<ApplicationFieldDefinitionDto> getFieldsForApplication(Long applicationId, Long appObjectId);
    List<ApplicationFieldDefinitionDto> saveFieldOverrides(Long applicationId, Long appObjectId, List<ApplicationFieldDefinitionDto> overrides);
    void deleteOverridesForApplicationObject(Long applicationId, Long appObjectId);

    List<ApplicationObjectNestingEdgeDto> getObjectNestingEdges();
}
