/*
 * Converts document protection conditions between entities and configuration DTOs. In both
 * directions five fields are copied one to one: condition, condition type, group flag, protector
 * and user id. List conversions keep the input order and do not sort.
 */
package com.valdador.pwfl.configuration.converters.archive;

import com.valdador.pwfl.archive.DocumentProtection;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassConditionProtection;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Converter for {@link DocumentProtection}. This class contains methods for converting {@link DocumentProtection}
 * object to {@link ConfigurationDtoDocumentClassConditionProtection} and vice versa.
 *
 */
public class ConfigurationDtoDocumentClassConditionProtectionConverter {
	
	/**
	 * Unlike most converters here, this one does not sort, so the order of the result matches the
	 * order of the input.
	 */
	public static List<ConfigurationDtoDocumentClassConditionProtection> convertToDto(List<DocumentProtection>docProtection) {
		return docProtection.stream().map(ConfigurationDtoDocumentClassConditionProtectionConverter::convertToDto)
				.collect(Collectors.toList());
	}
	
	/**
	 * Builds an empty DTO and fills it field by field; there is no name-based constructor.
	 */
	public static ConfigurationDtoDocumentClassConditionProtection convertToDto(DocumentProtection docProtection) {
		ConfigurationDtoDocumentClassConditionProtection dto = new ConfigurationDtoDocumentClassConditionProtection();
		dto.setCondition(docProtection.getCondition());
		dto.setConditionType(docProtection.getConditionType());
		dto.setGroup(docProtection.getIsGroup());
		dto.setProtector(docProtection.getProtector());
		dto.setUserId(docProtection.getUserId());
		return dto;
	}
	
	/**
	 * Each DTO is converted on its own, and the result list has the same length and order.
	 */
	public static List<DocumentProtection>convertToEntity(List<ConfigurationDtoDocumentClassConditionProtection> dto) {
		return dto.stream().map(ConfigurationDtoDocumentClassConditionProtectionConverter::convertToEntity).collect(Collectors.toList());
	}
	
	/**
	 * Builds a new entity; the group flag is read through the DTO's boolean-style getter.
	 */
	public static DocumentProtection convertToEntity(ConfigurationDtoDocumentClassConditionProtection dto) {
		DocumentProtection docProtection = new DocumentProtection();
		docProtection.setCondition(dto.getCondition());
		docProtection.setConditionType(dto.getConditionType());
		docProtection.setIsGroup(dto.isGroup());
		docProtection.setProtector(dto.getProtector());
		docProtection.setUserId(dto.getUserId());
		return docProtection;
	}
}
