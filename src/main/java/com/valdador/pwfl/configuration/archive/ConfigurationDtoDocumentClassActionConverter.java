/*
 * Maps document class actions field by field between entity and DTO. Export takes a set and
 * returns a list sorted by display value; import keeps the list order. On import, a null
 * include-closed flag becomes false, while invoke-for-new-version is copied as is, null included.
 */
package com.valdador.pwfl.configuration.archive;

import com.valdador.pwfl.archive.DocumentClassAction;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassAction;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

class ConfigurationDtoDocumentClassActionConverter {
    /**
     * A set gives no dependable iteration order, so sorting by display value makes the exported
     * order stable.
     */
    public static List<ConfigurationDtoDocumentClassAction> convertToDto(Set<DocumentClassAction> actions) {
        return actions.stream()
                .map(ConfigurationDtoDocumentClassActionConverter::convertToDto)
                .sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue()))
                .collect(Collectors.toList());
    }

    public static ConfigurationDtoDocumentClassAction convertToDto(DocumentClassAction action) {
        var dto = new ConfigurationDtoDocumentClassAction(action.getName());

        dto.setSource(action.getSource());
        dto.setType(action.getType());
        dto.setValue(action.getValue());
        dto.setValue2(action.getValue2());
        dto.setInvokeForNewVersion(action.getInvokeForNewVersion());
        dto.setIncludeClosed(action.getIncludeClosed());

        return dto;
    }

    public static List<DocumentClassAction> convertToEntity(List<ConfigurationDtoDocumentClassAction> dto) {
        return dto.stream()
                .map(ConfigurationDtoDocumentClassActionConverter::convertToEntity)
                .collect(Collectors.toList());
    }

    public static DocumentClassAction convertToEntity(ConfigurationDtoDocumentClassAction dto) {
        DocumentClassAction action = new DocumentClassAction();
        action.setName(dto.getName());
        action.setSource(dto.getSource());
        action.setType(dto.getType());
        action.setValue(dto.getValue());
        action.setValue2(dto.getValue2());
        action.setInvokeForNewVersion(dto.getInvokeForNewVersion());
        // Defaults only this flag: a DTO without includeClosed maps to FALSE, and true or false
        // pass through unchanged.
        action.setIncludeClosed(dto.getIncludeClosed() != null ? dto.getIncludeClosed() : Boolean.FALSE);
        return action;
    }
}
