/*
 * Checks the GROUP fields of a field list and the fields that point at them, throwing a
 * ValidationException with a message from MessageHelperBean on the first problem. A first pass
 * over the GROUP fields requires a label and a group key read from the config, and collects the
 * keys, which must be unique within the list. A second pass requires that any field naming a group
 * id is not itself a GROUP and names one of the collected keys.
 */
package com.valdador.pwfl.applications.appfield.service;

import com.valdador.pwfl.applications.appfield.ApplicationFieldConfig;
import com.valdador.pwfl.applications.appfield.dto.ApplicationFieldDefinitionDto;
import com.valdador.pwfl.applications.appfield.enums.FieldType;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.exception.ValidationException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ApplicationFieldGroupValidator {

    private final MessageHelperBean messageHelper;

    public void validateGroups(List<ApplicationFieldDefinitionDto> fields) {
        if (CollectionUtils.isEmpty(fields)) {
            return;
        }
        // Keys of the GROUP fields in this list, filled completely before the second loop, so a
        // member may come before its group: [field with group id "a", GROUP with key "a"] passes.
        Set<String> groupKeys = new HashSet<>();
        for (ApplicationFieldDefinitionDto dto : fields) {
            if (dto.getFieldType() != FieldType.GROUP) {
                continue;
            }
            if (StringUtils.isBlank(dto.getLabel())) {
                throw new ValidationException(messageHelper.getMessage("Ramka_wymaga_etykiety"));
            }
            String groupKey = ApplicationFieldConfig.readGroupKey(dto.getConfig());
            if (StringUtils.isBlank(groupKey)) {
                throw new ValidationException(messageHelper.getMessage("Ramka_wymaga_klucza_grupy"));
            }
            // Set.add returns false for a key already seen, so two GROUP fields with key "a" fail
            // here, with the key in the message; keys are compared exactly, without trimming.
            if (!groupKeys.add(groupKey)) {
                throw new ValidationException(messageHelper.getMessage(
                        "Duplikat_klucza_grupy_w_zapisie", new Object[]{groupKey}));
            }
        }
        for (ApplicationFieldDefinitionDto dto : fields) {
            String groupId = ApplicationFieldConfig.readGroupId(dto.getConfig());
            if (StringUtils.isBlank(groupId)) {
                continue;
            }
            // A GROUP that names a group id is rejected, so groups are one level deep.
            if (dto.getFieldType() == FieldType.GROUP) {
                throw new ValidationException(messageHelper.getMessage("Ramka_nie_moze_nalezec_do_ramki"));
            }
            // Group ids resolve only against GROUP fields in this same list, not against stored
            // fields; the field name and the unknown id both go into the message.
            if (!groupKeys.contains(groupId)) {
                throw new ValidationException(messageHelper.getMessage(
                        "Nieznana_grupa_dla_pola", new Object[]{dto.getName(), groupId}));
            }
        }
    }
}
