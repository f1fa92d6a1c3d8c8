/*
 * Builds the export list of link DTOs. All links are loaded with their connections, each
 * connection's link index, document class and document class index, and the link's own indexes.
 * Each link is converted and given its rights from the caller's right list, with the link name
 * written into each right's level in place of the id. The result is logged as one trace line and
 * sorted by metadata display value.
 */
package com.valdador.pwfl.configuration.archive;

import com.talrarex.database.authorization.Right;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoLink;
import com.valdador.pwfl.configuration.dto.common.right.ConfigurationDtoRight;
import com.valdador.pwfl.configuration.right.ConfigurationDtoRightConverter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class ConfigurationExportLinks {

    @Autowired
    private LinkService linkService;

    /**
     * One DTO is made per link returned by getAll. The returned list is a new sorted list, not the
     * working list.
     */
    public List<ConfigurationDtoLink> exportConfiguration(List<Right> allRights) {
        List<ConfigurationDtoLink> linksDto = new ArrayList<>();

        List<Link> links = linkService.getAll("connections",
                "connections.linkIndex",
                "connections.documentClass",
                "connections.documentClassIndex",
                "indexes");
        for (Link link : links) {
            ConfigurationDtoLink linkDto = ConfigurationDtoLinkConverter.convertToDto(link);
            linkDto.getRights().setList(getLinkRights(link, allRights));
            linksDto.add(linkDto);
        }

        // All names go into a single trace message joined with ", ", logged before sorting.
        log.trace("[CONFIG TRANSFER] Links {} loaded", linksDto.stream()
                .map(ConfigurationDtoLink::getName)
                .collect(Collectors.joining(", ")));

        return linksDto.stream()
                .sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue()))
                .collect(Collectors.toList());
    }

    /**
     * Unlike the document class export, no right type is filtered here; every right whose level
     * levelContainsLink matches to this link id is kept.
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
     * Mutates the converted DTOs in place. For example, "a.b.c.5" for a link named Orders becomes
     * "a.b.c.Orders".
     */
    private void setLinksNamesInLevel(List<ConfigurationDtoRight> rights, String linkName) {
        for (ConfigurationDtoRight right : rights) {
            String[] parts = StringUtils.splitByWholeSeparator(right.getLevel(), ".");
            // the fourth segment of the level holds the link id; replace it with the name
            parts[3] = linkName;
            right.setLevel(StringUtils.join(parts, "."));
        }
    }
}
