/*
 * Converts document class indexes between entity and configuration DTO form. Export reads a set,
 * converts each index and sorts by display value, so the output order is fixed even though the set
 * has none; patterns go to the pattern converter. Import builds fresh index entities from the
 * DTO's name, description, type, values and order.
 */
package com.valdador.pwfl.configuration.archive;

import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.IndexType;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassIndex;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

class ConfigurationDtoDocumentClassIndexConverter {

    public static List<ConfigurationDtoDocumentClassIndex> convertToDto(Set<DocumentClassIndex> indexes) {
        return indexes.stream()
                .map(ConfigurationDtoDocumentClassIndexConverter::convertToDto)
                .sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue()))
                .collect(Collectors.toList());
    }

    public static ConfigurationDtoDocumentClassIndex convertToDto(DocumentClassIndex index) {
        ConfigurationDtoDocumentClassIndex dto = new ConfigurationDtoDocumentClassIndex(index.getId(), index.getName());
        dto.setDescription(index.getDescription());
        dto.setOrderId(index.getOrderId());
        // The type is exported in its string form and read back on import through
        // IndexType.getType.
        dto.setType(index.getType().toString());
        dto.setValues(index.getValues());

        // When the entity has no pattern list, the DTO's pattern list is left as constructed
        // rather than being set.
        if (index.getPatterns() != null) {
            dto.getPatterns().setList(
                    ConfigurationDtoDocumentClassIndexPatternConverter.convertToDto(index.getPatterns()));
        }
        return dto;
    }

    public static List<DocumentClassIndex> convertToEntity(List<ConfigurationDtoDocumentClassIndex> dto) {
        return dto.stream()
                .map(ConfigurationDtoDocumentClassIndexConverter::convertToEntity)
                .collect(Collectors.toList());
    }

    public static DocumentClassIndex convertToEntity(ConfigurationDtoDocumentClassIndex dto) {
        DocumentClassIndex index = new DocumentClassIndex();
        index.setName(dto.getName());
        index.setDescription(dto.getDescription());
        index.setType(IndexType.getType(dto.getType()));
        index.setValues(dto.getValues());
        index.setOrderId(dto.getOrderId());
        return index;
    }
}
