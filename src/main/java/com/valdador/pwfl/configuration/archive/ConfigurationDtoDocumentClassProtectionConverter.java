/*
 * Converts document class protection entries, which pair a resource with a logical connection,
 * between entity and DTO form. The entity keeps the group flag and resource id inside a composite
 * key object, while the DTO holds them as plain fields beside the logical connection. Both
 * directions copy the same three values.
 */
package com.valdador.pwfl.configuration.archive;

import com.valdador.pwfl.archive.DocumentClassProtection;
import com.valdador.pwfl.archive.DocumentClassProtectionPk;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassProtection;

import java.util.List;
import java.util.stream.Collectors;

class ConfigurationDtoDocumentClassProtectionConverter {

    public static List<ConfigurationDtoDocumentClassProtection> convertToDto(
            List<DocumentClassProtection> docProtectConnection) {
        return docProtectConnection.stream()
                .map(ConfigurationDtoDocumentClassProtectionConverter::convertToDto)
                .collect(Collectors.toList());
    }

    public static ConfigurationDtoDocumentClassProtection convertToDto(
            DocumentClassProtection docProtectConnection) {
        ConfigurationDtoDocumentClassProtection dto = new ConfigurationDtoDocumentClassProtection();
        // Both key values are read through getPk, so an entity must have its key set before
        // export.
        dto.setGroup(docProtectConnection.getPk().getIsGroup());
        dto.setLogicalConnection(docProtectConnection.getLogicalConnection());
        dto.setResourceId(docProtectConnection.getPk().getResourceId());
        return dto;
    }

    public static List<DocumentClassProtection> convertToEntity(
            List<ConfigurationDtoDocumentClassProtection> dto) {
        return dto.stream()
                .map(ConfigurationDtoDocumentClassProtectionConverter::convertToEntity)
                .collect(Collectors.toList());
    }

    public static DocumentClassProtection convertToEntity(ConfigurationDtoDocumentClassProtection dto) {
        DocumentClassProtection docProtectConnection = new DocumentClassProtection();
        docProtectConnection.setLogicalConnection(dto.getLogicalConnection());
        // A new key object is built and attached, so the returned entity always has a key holding
        // the DTO's group flag and resource id.
        DocumentClassProtectionPk docProtectConnectionPk = new DocumentClassProtectionPk();
        docProtectConnectionPk.setIsGroup(dto.isGroup());
        docProtectConnectionPk.setResourceId(dto.getResourceId());
        docProtectConnection.setPk(docProtectConnectionPk);
        return docProtectConnection;
    }
}
