/*
 * Converts document-class protection connections in both directions between the persisted entity
 * and the flat configuration DTO. In the entity, the group flag and resource id sit in a composite
 * key. Each list overload streams its elements through the single-item overload of the same name
 * and keeps their order.
 */
package com.valdador.pwfl.configuration.archive;

import com.valdador.pwfl.archive.DocumentClassProtection;
import com.valdador.pwfl.archive.DocumentClassProtectionPk;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassConditionProtectionConnection;

import java.util.List;
import java.util.stream.Collectors;

class ConfigurationDtoDocumentClassConditionProtectionConnectionConverter {

    static public List<ConfigurationDtoDocumentClassConditionProtectionConnection> convertToDto(List<DocumentClassProtection> docProtectConnection) {
        return docProtectConnection.stream().map(ConfigurationDtoDocumentClassConditionProtectionConnectionConverter::convertToDto).collect(Collectors.toList());
    }

    static public ConfigurationDtoDocumentClassConditionProtectionConnection convertToDto(DocumentClassProtection docProtectConnection) {
        ConfigurationDtoDocumentClassConditionProtectionConnection dto = new ConfigurationDtoDocumentClassConditionProtectionConnection();
        // The group flag and resource id are read from the composite key, so getPk() must not
        // return null here.
        dto.setGroup(docProtectConnection.getPk().getIsGroup());
        dto.setLogicalConnection(docProtectConnection.getLogicalConnection());
        dto.setResourceId(docProtectConnection.getPk().getResourceId());
        return dto;
    }

    static public List<DocumentClassProtection> convertToEntity(List<ConfigurationDtoDocumentClassConditionProtectionConnection> dto) {
        return dto.stream().map(ConfigurationDtoDocumentClassConditionProtectionConnectionConverter::convertToEntity).collect(Collectors.toList());
    }

    static public DocumentClassProtection convertToEntity(ConfigurationDtoDocumentClassConditionProtectionConnection dto) {
        DocumentClassProtection docProtectConnection = new DocumentClassProtection();
        docProtectConnection.setLogicalConnection(dto.getLogicalConnection());
        // A new key is built on every call, and only the group flag and resource id are set on it.
        // Apart from that key, the entity takes only the logical connection from the DTO.
        DocumentClassProtectionPk docProtectConnectionPk = new DocumentClassProtectionPk();
        docProtectConnectionPk.setIsGroup(dto.isGroup());
        docProtectConnectionPk.setResourceId(dto.getResourceId());
        docProtectConnection.setPk(docProtectConnectionPk);
        return docProtectConnection;
    }
}
