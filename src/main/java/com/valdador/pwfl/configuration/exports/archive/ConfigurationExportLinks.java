/*
 * Builds the link part of a configuration export. Every link returned by the link service is
 * converted to a DTO and given those rights from the caller's list that refer to it. The results
 * are sorted case-sensitively by metadata display value.
 */
package com.valdador.pwfl.configuration.exports.archive;

import com.talrarex.database.authorization.Right;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.configuration.converters.archive.ConfigurationDtoLinkConverter;
import com.valdador.pwfl.configuration.converters.right.ConfigurationDtoRightConverter;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoLink;
import com.valdador.pwfl.configuration.dto.common.right.ConfigurationDtoRight;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationExportLinks {

    @Autowired
    private LinkService linkService;

    public List<ConfigurationDtoLink> exportConfiguration(List<Right> allRights) {
        List<ConfigurationDtoLink> linksDto = new ArrayList<>();
        List<Link> links = linkService.getAll(
                "connections", "connections.linkIndex", "connections.documentClass", "connections.documentClassIndex",
                "indexes");

        for (Link link : links) {
            ConfigurationDtoLink linkDto = ConfigurationDtoLinkConverter.convertToDto(link);
            linkDto.getRights().setList(getLinkRights(link, allRights));
            linksDto.add(linkDto);
        }
        return linksDto.stream().sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue())).collect(Collectors.toList());
    }

    /**
     * Selects the rights whose level ConfigurationDtoRight.levelContainsLink matches this link id,
     * converts them, and then puts the link name into each level.
     */
    private List<ConfigurationDtoRight> getLinkRights(Link link, List<Right> allRights) {
        List<Right> dcRights = allRights.stream()
                .filter(r -> ConfigurationDtoRight.levelContainsLink(r.getLevel(), link.getId()))
                .collect(Collectors.toList());
        List<ConfigurationDtoRight> linkRightsDto = ConfigurationDtoRightConverter.convertToDto(dcRights);
        setLinksNamesInLevel(linkRightsDto, link.getName());
        return linkRightsDto;
    }

    /**
     * This is the same rewrite as for document classes: the fourth "."-separated part of the level
     * becomes the link name, so a level with fewer than four parts throws
     * ArrayIndexOutOfBoundsException.
     */
    private void setLinksNamesInLevel(List<ConfigurationDtoRight> rights, String linkName) {
        for (ConfigurationDtoRight right : rights) {
            String[] parts = StringUtils.splitByWholeSeparator(right.getLevel(), ".");
            parts[3] = linkName;
            right.setLevel(StringUtils.join(parts, "."));
        }
    }
}
