/*
 * Maps link indexes between the archive entity and its configuration DTO, field by field: name,
 * description, type, values and order. The DTO direction takes a `Set` and returns a sorted list,
 * and the entity direction maps a DTO list element by element.
 */
package com.valdador.pwfl.configuration.converters.archive;

import com.valdador.pwfl.archive.LinkIndex;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoLinkIndex;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class ConfigurationDtoLinkIndexConverter {

    /**
     * The input is a `Set` with no defined iteration order, so sorting by display value is what
     * keeps the resulting list stable between runs.
     */
    public static List<ConfigurationDtoLinkIndex> convertToDto(Set<LinkIndex> linkIndexes) {
        return linkIndexes.stream()
            .map(ConfigurationDtoLinkIndexConverter::convertToDto)
            .sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue()))
            .collect(Collectors.toList());
    }

    public static ConfigurationDtoLinkIndex convertToDto(LinkIndex linkIndex) {
        ConfigurationDtoLinkIndex dto = new ConfigurationDtoLinkIndex(linkIndex.getName());
        dto.setDescription(linkIndex.getDescription());
        dto.setType(linkIndex.getType());
        dto.setValues(linkIndex.getValues());
        dto.setOrder(linkIndex.getOrder());
        return dto;
    }

    public static List<LinkIndex> convertToEntity(List<ConfigurationDtoLinkIndex> dto) {
        return dto.stream()
            .map(ConfigurationDtoLinkIndexConverter::convertToEntity)
            .collect(Collectors.toList());
    }

    /**
     * Values are set in the same order and with the same fields as `convertToDto`, so a DTO
     * converted back yields the same five fields.
     */
    public static LinkIndex convertToEntity(ConfigurationDtoLinkIndex dto) {
        LinkIndex linkIndex = new LinkIndex();
        linkIndex.setName(dto.getName());
        linkIndex.setDescription(dto.getDescription());

        linkIndex.setType(dto.getType());
        linkIndex.setValues(dto.getValues());
        linkIndex.setOrder(dto.getOrder());

        return linkIndex;
    }

}
