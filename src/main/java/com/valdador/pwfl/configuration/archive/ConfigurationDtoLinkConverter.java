/*
 * Converts links between entity and configuration DTO form. Export copies the name, description
 * and icon, then fills indexes and connections through their own converters, and the list form
 * sorts the results by display value. Import copies only the name, description and icon.
 */
package com.valdador.pwfl.configuration.archive;

import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoIcon;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoLink;
import com.valdador.pwfl.web.ui.DivanteColor;
import com.valdador.pwfl.web.ui.DivanteIcon;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

class ConfigurationDtoLinkConverter {

    public static List<ConfigurationDtoLink> convertToDto(List<Link> links) {
        return links.stream()
                .map(ConfigurationDtoLinkConverter::convertToDto)
                .sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue()))
                .collect(Collectors.toList());
    }

    public static ConfigurationDtoLink convertToDto(Link link) {
        ConfigurationDtoLink dto = new ConfigurationDtoLink(link.getName());
        dto.setDescription(link.getDescription());
        // The icon is built color first and name second, matching the getColor and getName pairing
        // used by convertToEntity.
        dto.setIcon(new ConfigurationDtoIcon(link.getIconColor().getCode(), link.getIconName().getCode()));

        // CollectionUtils.isNotEmpty is false for both null and empty collections, so in either
        // case the DTO's index list keeps its constructed state; the connections below follow the
        // same rule.
        if (CollectionUtils.isNotEmpty(link.getIndexes())) {
            dto.getIndexes().setList(ConfigurationDtoLinkIndexConverter.convertToDto(link.getIndexes()));
        }

        if (CollectionUtils.isNotEmpty(link.getConnections())) {
            dto.getConnections().setList(ConfigurationDtoLinkConnectionConverter.convertToDto(link.getConnections()));
        }

        return dto;
    }

    public static List<Link> convertToEntity(List<ConfigurationDtoLink> dto) {
        return dto.stream()
                .map(ConfigurationDtoLinkConverter::convertToEntity)
                .collect(Collectors.toList());
    }

    public static Link convertToEntity(ConfigurationDtoLink dto) {
        Link link = new Link();
        link.setName(dto.getName());
        link.setDescription(dto.getDescription());
        // A link DTO without an icon leaves both icon fields at the values a new Link starts with.
        if (dto.getIcon() != null) {
            link.setIconColor(DivanteColor.fromCode(dto.getIcon().getColor()));
            link.setIconName(DivanteIcon.fromCode(dto.getIcon().getName()));
        }
        return link;
    }

}
