/*
 * Translates archive document classes to and from the configuration DTOs used for transfer. The
 * list form maps each class through the single-item converter and, on export only, orders the
 * result by the DTO metadata display value. Export also fills the nested directory, icon, cipher
 * mode, indexes and actions, and hands the indexes and actions to their own converters. Import
 * builds a new DocumentClass from the scalar fields, the extension lists, the icon and the cipher
 * mode only.
 */
package com.valdador.pwfl.configuration.archive;

import com.valdador.pwfl.archive.CipherMode;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDirectory;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClass;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoIcon;
import com.valdador.pwfl.web.ui.DivanteColor;
import com.valdador.pwfl.web.ui.DivanteIcon;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

class ConfigurationDtoDocumentClassConverter {

    public static List<ConfigurationDtoDocumentClass> convertToDto(List<DocumentClass> docClasses) {
        // Sorting happens after mapping, so the output order depends on each DTO's display value
        // and not on the order of the input list.
        return docClasses.stream()
                .map(ConfigurationDtoDocumentClassConverter::convertToDto)
                .sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue()))
                .collect(Collectors.toList());
    }

    public static ConfigurationDtoDocumentClass convertToDto(DocumentClass docClass) {
        ConfigurationDtoDocumentClass dto = new ConfigurationDtoDocumentClass(docClass.getName());
        dto.setDescription(docClass.getDescription());
        dto.setMaxFileSize(docClass.getMaxFileSize());
        dto.setExpiration(docClass.getExpiration());
        dto.setExpirationType(docClass.getExpirationType());
        dto.setEncoding(docClass.isEncoding());
        dto.setCompressing(docClass.isCompressing());
        dto.setShowByLink(docClass.isShowByLink());
        dto.setFtsServerId(docClass.getFtsServerId());
        dto.setCipherAlgorithm(docClass.getCipherAlgorithm());
        dto.setKeyLength(docClass.getKeyLength());
        dto.setOrderId(docClass.getOrderId());
        dto.setIndexing(docClass.isIndexing());
        dto.setLogicalConnection(docClass.getLogicalConnection());
        dto.setAllowedExtensions(docClass.getAllowedExtensions());
        dto.setBlockedExtensions(docClass.getBlockedExtensions());

        // Only the directory name is carried over, wrapped in a new directory DTO whose metadata
        // is flagged as not being a config object of its own.
        ConfigurationDtoDirectory directory = new ConfigurationDtoDirectory(docClass.getDirectory().getDirectoryName());
        directory.getMetadata().setConfigObject(false);
        dto.setDocClassDirectory(directory);

        // The icon DTO takes the color code first and the icon name code second; convertToEntity
        // reads them back through getColor and getName in the same pairing.
        dto.setIcon(new ConfigurationDtoIcon(docClass.getIconColor().getCode(), docClass.getIconName().getCode()));
        // A missing cipher mode leaves the DTO field unset; otherwise the enum constant name is
        // stored, and convertToEntity turns it back with valueOf.
        if (docClass.getCipherMode() != null) {
            dto.setCipherMode(docClass.getCipherMode().name());
        }
        dto.getIndexes().setList(
                ConfigurationDtoDocumentClassIndexConverter.convertToDto(docClass.getIndexes()));
        dto.getActions().setList(
                ConfigurationDtoDocumentClassActionConverter.convertToDto(docClass.getActions()));
        return dto;
    }

    public static List<DocumentClass> convertToEntity(List<ConfigurationDtoDocumentClass> dto) {
        return dto.stream()
                .map(ConfigurationDtoDocumentClassConverter::convertToEntity)
                .collect(Collectors.toList());
    }

    public static DocumentClass convertToEntity(ConfigurationDtoDocumentClass dto) {
        DocumentClass docClass = new DocumentClass();
        docClass.setName(dto.getName());
        docClass.setDescription(dto.getDescription());
        docClass.setMaxFileSize(dto.getMaxFileSize());
        docClass.setExpiration(dto.getExpiration());
        docClass.setExpirationType(dto.getExpirationType());
        docClass.setEncoding(dto.isEncoding());
        docClass.setCompressing(dto.isCompressing());
        docClass.setShowByLink(dto.isShowByLink());
        docClass.setFtsServerId(dto.getFtsServerId());
        docClass.setCipherAlgorithm(dto.getCipherAlgorithm());
        docClass.setKeyLength(dto.getKeyLength());
        docClass.setOrderId(dto.getOrderId());
        docClass.setIndexing(dto.isIndexing());
        docClass.setLogicalConnection(dto.getLogicalConnection());
        // Extension strings are trimmed and become null when empty or whitespace only, e.g. "
        // pdf,docx " becomes "pdf,docx" and "   " becomes null.
        docClass.setAllowedExtensions(StringUtils.trimToNull(dto.getAllowedExtensions()));
        docClass.setBlockedExtensions(StringUtils.trimToNull(dto.getBlockedExtensions()));
        // Without an icon DTO, both icon fields keep whatever a fresh DocumentClass starts with.
        if (dto.getIcon() != null) {
            docClass.setIconName(DivanteIcon.fromCode(dto.getIcon().getName()));
            docClass.setIconColor(DivanteColor.fromCode(dto.getIcon().getColor()));
        }
        // Null, empty and whitespace-only modes are skipped; any other text must match a
        // CipherMode constant name exactly, since valueOf throws IllegalArgumentException
        // otherwise.
        if (StringUtils.isNotBlank(dto.getCipherMode())) {
            docClass.setCipherMode(CipherMode.valueOf(dto.getCipherMode()));
        }
        return docClass;
    }
}
