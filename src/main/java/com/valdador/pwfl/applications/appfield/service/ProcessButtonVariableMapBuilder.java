/*
 * Turns an ordered list of process-button mapping rows into the variable map passed to a process.
 * Each row takes its value from a field value, a constant or a system value held in a
 * ProcessButtonMappingContext. build first scans every row for duplicate variable ids, then walks
 * the rows in order, checking each id against the context and dispatching on the source type to a
 * resolver. Any bad row throws ValidationException with a message key, so no partial map is
 * returned.
 */
package com.valdador.pwfl.applications.appfield.service;

import com.valdador.pwfl.applications.appfield.ProcessButtonVariableMapping;
import com.valdador.pwfl.applications.appfield.enums.ProcessButtonMappingSourceType;
import com.valdador.pwfl.applications.appfield.enums.ProcessButtonSystemKey;
import com.valdador.pwfl.util.exception.ValidationException;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the process variable {@link Map} for invocation from ordered mapping rows.
 */
public final class ProcessButtonVariableMapBuilder {

    private ProcessButtonVariableMapBuilder() {
    }

    public static Map<String, Object> build(List<ProcessButtonVariableMapping> mappings, ProcessButtonMappingContext context) {
        if (mappings == null || mappings.isEmpty()) {
            // Returns an immutable empty map here, whereas the non-empty path returns a mutable
            // HashMap.
            return Map.of();
        }
        // Runs before the loop, so a duplicate is reported ahead of any per-row error. For ids a,
        // blank, a, the duplicate error wins over the blank-id error.
        validateNoDuplicateProcessVariableIds(mappings);
        Map<String, Object> result = new HashMap<>();
        for (ProcessButtonVariableMapping mapping : mappings) {
            String processVariableId = mapping.getProcessVariableId();
            if (StringUtils.isBlank(processVariableId)) {
                throw new ValidationException("Process_button_blank_process_variable_id");
            }
            requireKnownProcessVariableId(processVariableId, context);
            ProcessButtonMappingSourceType sourceType = mapping.getSourceType();
            if (sourceType == null) {
                throw new ValidationException("Process_button_unknown_mapping_source_type");
            }
            switch (sourceType) {
                // FIELD may add nothing, while CONSTANT and SYSTEM always put the key, so the
                // result can hold fewer entries than there are rows.
                case FIELD -> putFieldValue(result, processVariableId, mapping, context);
                case CONSTANT -> result.put(processVariableId, resolveConstantValue(mapping));
                case SYSTEM -> result.put(processVariableId, resolveSystemValue(mapping, context));
                // Reached only by a source type other than FIELD, CONSTANT or SYSTEM.
                default -> throw new ValidationException("Process_button_unknown_mapping_source_type");
            }
        }
        return result;
    }

    private static void requireKnownProcessVariableId(String processVariableId, ProcessButtonMappingContext context) {
        Set<String> knownProcessVariableIds = context.getKnownProcessVariableIds();
        // A null set skips this check, but an empty set rejects every id.
        if (knownProcessVariableIds != null && !knownProcessVariableIds.contains(processVariableId)) {
            throw new ValidationException("Process_button_unknown_process_variable_id");
        }
    }

    private static void validateNoDuplicateProcessVariableIds(List<ProcessButtonVariableMapping> mappings) {
        Set<String> seen = new HashSet<>();
        for (ProcessButtonVariableMapping mapping : mappings) {
            String processVariableId = mapping.getProcessVariableId();
            // Blank ids are skipped here and left for the main loop to reject.
            if (StringUtils.isBlank(processVariableId)) {
                continue;
            }
            if (!seen.add(processVariableId)) {
                throw new ValidationException("Process_button_duplicate_process_variable_id");
            }
        }
    }

    private static void putFieldValue(Map<String, Object> result, String processVariableId, ProcessButtonVariableMapping mapping,
                                      ProcessButtonMappingContext context) {
        Long applicationFieldId = mapping.getApplicationFieldId();
        if (applicationFieldId == null) {
            throw new ValidationException("Process_button_field_mapping_requires_application_field_id");
        }
        Set<Long> knownFieldIds = context.getKnownFieldIds();
        // With a null or empty knownFieldIds every FIELD row fails; for example, field id 5
        // checked against an empty set throws.
        if (knownFieldIds == null || !knownFieldIds.contains(applicationFieldId)) {
            throw new ValidationException("Process_button_unknown_application_field_id");
        }
        Map<Long, Object> fieldValues = context.getFieldValuesByDefinitionId();
        Object value = fieldValues != null ? fieldValues.get(applicationFieldId) : null;
        // A missing or null field value leaves the variable unset rather than mapping it to null.
        if (value != null) {
            result.put(processVariableId, value);
        }
    }

    private static Object resolveConstantValue(ProcessButtonVariableMapping mapping) {
        Object constantValue = mapping.getConstantValue();
        if (constantValue == null) {
            throw new ValidationException("Process_button_constant_value_required");
        }
        return constantValue;
    }

    private static Object resolveSystemValue(ProcessButtonVariableMapping mapping, ProcessButtonMappingContext context) {
        ProcessButtonSystemKey systemKey = mapping.getSystemKey();
        if (systemKey == null) {
            throw new ValidationException("Process_button_system_mapping_requires_system_key");
        }
        // There is no default branch because the switch expression covers both constants, so a new
        // system key needs a case here to compile.
        return switch (systemKey) {
            // Stored even when the user name is null, since HashMap accepts null values.
            case CURRENT_USER -> context.getCurrentUserName();
            case CURRENT_DATETIME -> formatCurrentDateTime(context);
        };
    }

    private static String formatCurrentDateTime(ProcessButtonMappingContext context) {
        // Converts using the JVM default time zone and drops the offset, so the same instant
        // yields different text in different zones. The pattern is 24-hour with seconds.
        return LocalDateTime.ofInstant(context.getCurrentDateTime(), ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

}
