/*
 * Converts link connections into configuration DTOs only, each made of three names: the link
 * index, the document class and the document class index.
 */
package com.valdador.pwfl.configuration.converters.archive;

import com.valdador.pwfl.archive.LinkConnection;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoLinkConnection;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Converter for {@link LinkConnection}. This class contains methods for converting {@link LinkConnection}
 * object to {@link ConfigurationDtoLinkConnection}.
 *
 */
public class ConfigurationDtoLinkConnectionConverter {

	/**
	 * The set becomes a list sorted by metadata display value.
	 */
	public static List<ConfigurationDtoLinkConnection> convertToDto(Set<LinkConnection> connections){
		return connections
				.stream()
				.map(ConfigurationDtoLinkConnectionConverter::convertToDto)
				.sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue()))
				.collect(Collectors.toList());
	}

	/**
	 * The linked index, document class and document class index must all be non-null, because a
	 * name is read from each.
	 */
	public static ConfigurationDtoLinkConnection convertToDto(LinkConnection connection) {
		return new ConfigurationDtoLinkConnection(
				connection.getLinkIndex().getName(),
				connection.getDocumentClass().getName(),
				connection.getDocumentClassIndex().getName());
	}

}
