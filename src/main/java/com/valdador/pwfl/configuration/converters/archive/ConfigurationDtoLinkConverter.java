/*
 * Converts archive links to configuration DTOs and back, with list overloads that apply the
 * single-item conversion to each element. Going to a DTO copies the name, description and icon,
 * and hands non-empty index and connection collections to their own converters. Going back to a
 * `Link` sets the name and description, and resolves the icon colour and name codes through
 * `DivanteColor` and `DivanteIcon`.
 */
package com.valdador.pwfl.configuration.converters.archive;

import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoIcon;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoLink;
import com.valdador.pwfl.web.ui.DivanteColor;
import com.valdador.pwfl.web.ui.DivanteIcon;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

public class ConfigurationDtoLinkConverter {

    /**
     * Each DTO is built first and the list is then sorted by its metadata display value, so the
     * output order does not depend on the input order.
     */
    public static List<ConfigurationDtoLink> convertToDto(List<Link> links) {
        return links.stream()
            .map(ConfigurationDtoLinkConverter::convertToDto)
            .sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue()))
            .collect(Collectors.toList());
    }

    public static ConfigurationDtoLink convertToDto(Link link) {
        ConfigurationDtoLink dto = new ConfigurationDtoLink(link.getName());
        dto.setDescription(link.getDescription());
        dto.setIcon(new ConfigurationDtoIcon(link.getIconColor(), link.getIconName()));
        // `isNotEmpty` is false for both null and empty collections, so in those cases the DTO
        // keeps whatever its own index list already holds.
        if (CollectionUtils.isNotEmpty(link.getIndexes())) {
            dto.getIndexes().setList(
                ConfigurationDtoLinkIndexConverter.convertToDto(link.getIndexes()));
        }
        if (CollectionUtils.isNotEmpty(link.getConnections())) {
            dto.getConnections().setList(
                ConfigurationDtoLinkConnectionConverter.convertToDto(link.getConnections())
            );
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

        // Without an icon, both the colour and the icon name stay unset on the entity; the two
        // codes are never resolved separately.
        if (dto.getIcon() != null) {
            link.setIconColor(DivanteColor.fromCode(dto.getIcon().getColor()));
            link.setIconName(DivanteIcon.fromCode(dto.getIcon().getName()));
        }

        return link;
    }

}
