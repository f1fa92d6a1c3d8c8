/*
 * Maps condition-based document protections field by field between entity and DTO, with no
 * lookups, defaults or sorting, so list order is kept in both directions. The group flag is named
 * differently on each side: getIsGroup and setIsGroup on the entity, setGroup and isGroup on the
 * DTO.
 */
package com.valdador.pwfl.configuration.archive;

import com.valdador.pwfl.archive.DocumentProtection;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassConditionProtection;

import java.util.List;
import java.util.stream.Collectors;

class ConfigurationDtoDocumentClassConditionProtectionConverter {
    public static List<ConfigurationDtoDocumentClassConditionProtection> convertToDto(List<DocumentProtection> docProtection) {
        return docProtection.stream()
                .map(ConfigurationDtoDocumentClassConditionProtectionConverter::convertToDto)
                .collect(Collectors.toList());
    }

    /**
     * Every field is copied as is, including nulls; the protector and user id are carried over
     * without checking that they exist in the target system.
     */
    public static ConfigurationDtoDocumentClassConditionProtection convertToDto(DocumentProtection docProtection) {
        ConfigurationDtoDocumentClassConditionProtection dto = new ConfigurationDtoDocumentClassConditionProtection();
        dto.setCondition(docProtection.getCondition());
        dto.setConditionType(docProtection.getConditionType());
        dto.setGroup(docProtection.getIsGroup());
        dto.setProtector(docProtection.getProtector());
        dto.setUserId(docProtection.getUserId());

        return dto;
    }

    public static List<DocumentProtection> convertToEntity(List<ConfigurationDtoDocumentClassConditionProtection> dto) {
        return dto.stream()
                .map(ConfigurationDtoDocumentClassConditionProtectionConverter::convertToEntity)
                .collect(Collectors.toList());
    }

    /**
     * Import is the exact mirror of export, so an exported protection converts back to an entity
     * with the same five values.
     */
    public static DocumentProtection convertToEntity(ConfigurationDtoDocumentClassConditionProtection dto) {
        DocumentProtection docProtection = new DocumentProtection();
        docProtection.setCondition(dto.getCondition());
        docProtection.setConditionType(dto.getConditionType());
        docProtection.setIsGroup(dto.isGroup());
        docProtection.setProtector(dto.getProtector());
        docProtection.setUserId(dto.getUserId());

        return docProtection;
    }
}
