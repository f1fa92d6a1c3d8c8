/*
 * Validates the PROCESS_BUTTON fields of a field list before saving. Each button needs a label
 * and, in its normalized config, a process definition id. Its variable mappings, if any, must name
 * distinct process variables that ProcessVariableService reports for that definition, and each
 * mapping must carry what its source type requires. FIELD mappings may point only at fields of
 * this same list that have an id and a type in MAPPABLE_FIELD_TYPES. The first failure throws a
 * ValidationException with a message from MessageHelperBean.
 */
package com.valdador.pwfl.applications.appfield.service;

import com.valdador.pwfl.applications.appfield.ApplicationFieldConfig;
import com.valdador.pwfl.applications.appfield.ProcessButtonVariableMapping;
import com.valdador.pwfl.applications.appfield.dto.ApplicationFieldDefinitionDto;
import com.valdador.pwfl.applications.appfield.enums.FieldType;
import com.valdador.pwfl.applications.appfield.enums.ProcessButtonMappingSourceType;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.process.variables.ProcessVariableService;
import com.valdador.pwfl.util.exception.ValidationException;
import com.valdador.pwfl.web.search.model.SearchFormVariableDefinitionDto;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ApplicationProcessButtonFieldValidator {

    /**
     * NUMBER, MONEY and the structural types are left out, so a FIELD mapping to one of them fails
     * as an unknown application field.
     */
    private static final Set<FieldType> MAPPABLE_FIELD_TYPES = EnumSet.of(
            FieldType.TEXT,
            FieldType.TEXTAREA,
            FieldType.RICHTEXT,
            FieldType.SELECT,
            FieldType.BOOLEAN,
            FieldType.DATE,
            FieldType.DATETIME
    );

    private final MessageHelperBean messageHelper;
    private final ProcessVariableService processVariableService;

    public void validateProcessButtons(List<ApplicationFieldDefinitionDto> fields) {
        if (fields == null || fields.isEmpty()) {
            return;
        }
        // Built once from the whole list and shared by all buttons; a field without an id cannot
        // be a mapping source.
        Set<Long> mappableFieldIds = fields.stream()
                .filter(field -> field.getId() != null && isMappableFieldType(field.getFieldType()))
                .map(ApplicationFieldDefinitionDto::getId)
                .collect(Collectors.toSet());

        for (ApplicationFieldDefinitionDto dto : fields) {
            if (dto.getFieldType() != FieldType.PROCESS_BUTTON) {
                continue;
            }
            validateProcessButton(dto, mappableFieldIds);
        }
    }

    private void validateProcessButton(ApplicationFieldDefinitionDto dto, Set<Long> mappableFieldIds) {
        if (StringUtils.isBlank(dto.getLabel())) {
            throw new ValidationException(messageHelper.getMessage("Process_button_label_required"));
        }
        ApplicationFieldConfig config = ApplicationFieldConfig.normalizeProcessButtonFieldConfig(dto.getConfig());
        String processDefId = ApplicationFieldConfig.readProcessDefId(config);
        if (StringUtils.isBlank(processDefId)) {
            throw new ValidationException(messageHelper.getMessage("Process_button_process_definition_required"));
        }
        List<ProcessButtonVariableMapping> mappings = ApplicationFieldConfig.readVariableMappings(config);
        // A button without mappings passes once its label and definition id pass, and
        // ProcessVariableService is not called.
        if (mappings.isEmpty()) {
            return;
        }

        // Loaded once per button; if the definition reports no variables, every mapping fails as
        // unknown.
        Set<String> knownProcessVariableIds = loadKnownProcessVariableIds(processDefId);
        Set<String> seenProcessVariableIds = new HashSet<>();

        for (ProcessButtonVariableMapping mapping : mappings) {
            String processVariableId = mapping.getProcessVariableId();
            if (StringUtils.isBlank(processVariableId)) {
                throw new ValidationException(messageHelper.getMessage("Process_button_blank_process_variable_id"));
            }
            // The id is recorded before the known-variable check, so a repeated id is reported as
            // a duplicate even when it is also unknown; ids are compared exactly, so "amount" and
            // "Amount" are distinct.
            if (!seenProcessVariableIds.add(processVariableId)) {
                throw new ValidationException(messageHelper.getMessage("Process_button_duplicate_process_variable_id"));
            }
            if (!knownProcessVariableIds.contains(processVariableId)) {
                throw new ValidationException(messageHelper.getMessage("Process_button_unknown_process_variable_id"));
            }
            ProcessButtonMappingSourceType sourceType = mapping.getSourceType();
            // A null source type gets the same message as an unknown one.
            if (sourceType == null) {
                throw new ValidationException(messageHelper.getMessage("Process_button_unknown_mapping_source_type"));
            }
            switch (sourceType) {
                case FIELD -> {
                    Long applicationFieldId = mapping.getApplicationFieldId();
                    // A null id and an id outside mappableFieldIds give the same error, so the id
                    // of a MONEY field in this list fails here.
                    if (applicationFieldId == null || !mappableFieldIds.contains(applicationFieldId)) {
                        throw new ValidationException(messageHelper.getMessage("Process_button_unknown_application_field_id"));
                    }
                }
                case CONSTANT -> {
                    // Only null fails here; a non-null constant is accepted as it is.
                    if (mapping.getConstantValue() == null) {
                        throw new ValidationException(messageHelper.getMessage("Process_button_constant_value_required"));
                    }
                }
                case SYSTEM -> {
                    if (mapping.getSystemKey() == null) {
                        throw new ValidationException(messageHelper.getMessage("Process_button_system_mapping_requires_system_key"));
                    }
                }
                default -> throw new ValidationException(messageHelper.getMessage("Process_button_unknown_mapping_source_type"));
            }
        }
    }

    /**
     * Collects the non-blank variable ids that the service returns for the definition into an
     * unmodifiable set; a null or empty result gives an empty set.
     */
    private Set<String> loadKnownProcessVariableIds(String processDefId) {
        List<SearchFormVariableDefinitionDto> variables =
                processVariableService.getVariablesForProcessDefinition(processDefId);
        if (variables == null || variables.isEmpty()) {
            return Set.of();
        }
        return variables.stream()
                .map(SearchFormVariableDefinitionDto::getId)
                .filter(Objects::nonNull)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toUnmodifiableSet());
    }

    private static boolean isMappableFieldType(FieldType fieldType) {
        return fieldType != null && MAPPABLE_FIELD_TYPES.contains(fieldType);
    }
}
