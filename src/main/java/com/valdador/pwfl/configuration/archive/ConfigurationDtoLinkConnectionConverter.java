/*
 * Exports link connections to DTOs only. Each DTO is built from the names of the link index, the
 * document class and the document class index that the connection joins. The set is returned as a
 * list sorted by display value, so the output order does not follow set iteration order.
 */
package com.valdador.pwfl.configuration.archive;

import com.valdador.pwfl.archive.LinkConnection;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoLinkConnection;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

class ConfigurationDtoLinkConnectionConverter {

    public static List<ConfigurationDtoLinkConnection> convertToDto(Set<LinkConnection> connections) {
        return connections.stream()
                .map(ConfigurationDtoLinkConnectionConverter::convertToDto)
                .sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue()))
                .collect(Collectors.toList());
    }

    public static ConfigurationDtoLinkConnection convertToDto(LinkConnection connection) {
        return new ConfigurationDtoLinkConnection(
                connection.getLinkIndex().getName(),
                connection.getDocumentClass().getName(),
                connection.getDocumentClassIndex().getName());
    }

}
