/*
 * Converts document class indexes to configuration DTOs and back. The type travels as a string in
 * the DTO and is parsed back on return. Patterns are converted only toward the DTO.
 */
package com.valdador.pwfl.configuration.converters.archive;

import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.IndexType;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassIndex;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Converter for {@link DocumentClassIndex}. This class contains methods for converting {@link DocumentClassIndex}
 * object to {@link ConfigurationDtoDocumentClassIndex} and vice versa.
 *
 */
public class ConfigurationDtoDocumentClassIndexConverter {

	/**
	 * The set of indexes becomes a list sorted by metadata display value.
	 */
	public static List<ConfigurationDtoDocumentClassIndex> convertToDto(Set<DocumentClassIndex> indexes) {
		return indexes
				.stream()
				.map(ConfigurationDtoDocumentClassIndexConverter::convertToDto)
				.sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue()))
				.collect(Collectors.toList());
	}

	public static ConfigurationDtoDocumentClassIndex convertToDto(DocumentClassIndex index) {
		// Id and name go to the constructor; the type must be non-null, because it is turned into
		// a string.
		ConfigurationDtoDocumentClassIndex dto = new ConfigurationDtoDocumentClassIndex(index.getId(), index.getName());
		dto.setDescription(index.getDescription());
		dto.setOrderId(index.getOrderId());
		dto.setType(index.getType().toString());
		dto.setValues(index.getValues());
		// Patterns are optional, and when they are absent the DTO keeps its pattern list holder as
		// created.
		if(index.getPatterns() != null) {
			dto.getPatterns().setList(ConfigurationDtoDocumentClassIndexPatternConverter.convertToDto(index.getPatterns()));
		}
		return dto;
	}

	public static List<DocumentClassIndex> convertToEntity(List<ConfigurationDtoDocumentClassIndex> dto) {
		return dto.stream().map(ConfigurationDtoDocumentClassIndexConverter::convertToEntity).collect(Collectors.toList());
	}

	/**
	 * The id and the patterns are not copied back; the type string is parsed with
	 * IndexType.getType.
	 */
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
