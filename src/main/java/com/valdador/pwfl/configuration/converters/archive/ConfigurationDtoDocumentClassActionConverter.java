/*
 * Converts document class actions between entities and configuration DTOs. A set of entities
 * becomes a list of DTOs sorted by display value, and the same six fields are copied in each
 * direction.
 */
package com.valdador.pwfl.configuration.converters.archive;

import com.valdador.pwfl.archive.DocumentClassAction;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassAction;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class ConfigurationDtoDocumentClassActionConverter {
	
	/**
	 * The set's iteration order is replaced by a sort on metadata display value, so the resulting
	 * list has a fixed order.
	 */
	public static List<ConfigurationDtoDocumentClassAction> convertToDto(Set<DocumentClassAction> actions) {
		return actions
				.stream()
				.map(ConfigurationDtoDocumentClassActionConverter::convertToDto)
				.sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue()))
				.collect(Collectors.toList());
	}
	
	/**
	 * The action name goes to the DTO constructor; source, type, both values and the new-version
	 * flag are copied one to one.
	 */
	public static ConfigurationDtoDocumentClassAction convertToDto(DocumentClassAction action) {
		ConfigurationDtoDocumentClassAction dto = new ConfigurationDtoDocumentClassAction(action.getName());
		dto.setSource(action.getSource());
		dto.setType(action.getType());
		dto.setValue(action.getValue());
		dto.setValue2(action.getValue2());
		dto.setInvokeForNewVersion(action.getInvokeForNewVersion());
		return dto;
	}
	
	public static List<DocumentClassAction> convertToEntity(List<ConfigurationDtoDocumentClassAction> dto) {
		return dto.stream().map(ConfigurationDtoDocumentClassActionConverter::convertToEntity).collect(Collectors.toList());
	}
	
	/**
	 * Builds a new entity with the same six fields; nothing else is set on it.
	 */
	public static DocumentClassAction convertToEntity(ConfigurationDtoDocumentClassAction dto) {
		DocumentClassAction action = new DocumentClassAction();
		action.setName(dto.getName());
		action.setSource(dto.getSource());
		action.setType(dto.getType());
		action.setValue(dto.getValue());
		action.setValue2(dto.getValue2());
		action.setInvokeForNewVersion(dto.getInvokeForNewVersion());
		return action;
	}
}
