/*
 * Converts document class protection links between entities and configuration DTOs. On the entity
 * side, the group flag and resource id live in a composite key object, while the logical
 * connection sits on the entity itself, so each direction has to split or merge them. List
 * conversions keep input order.
 */
package com.valdador.pwfl.configuration.converters.archive;

import com.valdador.pwfl.archive.DocumentClassProtection;
import com.valdador.pwfl.archive.DocumentClassProtectionPk;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassConditionProtectionConnection;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Converter for {@link DocumentClassProtection}. This class contains methods for converting {@link DocumentClassProtection}
 * object to {@link ConfigurationDtoDocumentClassConditionProtectionConnection} and vice versa.
 *
 */
public class ConfigurationDtoDocumentClassConditionProtectionConnectionConverter {

	/**
	 * No sorting is applied, so the DTO list follows the order of the entity list.
	 */
	public static List<ConfigurationDtoDocumentClassConditionProtectionConnection> convertToDto(List<DocumentClassProtection> docProtectConnection) {
		return docProtectConnection
				.stream()
				.map(ConfigurationDtoDocumentClassConditionProtectionConnectionConverter::convertToDto)
				.collect(Collectors.toList());
	}

	/**
	 * The entity's key must be non-null, because both the group flag and the resource id are read
	 * through it.
	 */
	public static ConfigurationDtoDocumentClassConditionProtectionConnection convertToDto(DocumentClassProtection docProtectConnection) {
		ConfigurationDtoDocumentClassConditionProtectionConnection dto = new ConfigurationDtoDocumentClassConditionProtectionConnection();
		dto.setGroup(docProtectConnection.getPk().getIsGroup());
		dto.setLogicalConnection(docProtectConnection.getLogicalConnection());
		dto.setResourceId(docProtectConnection.getPk().getResourceId());
		return dto;
	}

	public static List<DocumentClassProtection> convertToEntity(List<ConfigurationDtoDocumentClassConditionProtectionConnection> dto) {
		return dto.stream().map(ConfigurationDtoDocumentClassConditionProtectionConnectionConverter::convertToEntity).collect(Collectors.toList());
	}

	/**
	 * A fresh key object is built for each entity and receives the group flag and resource id, and
	 * only then is it attached.
	 */
	public static DocumentClassProtection convertToEntity(ConfigurationDtoDocumentClassConditionProtectionConnection dto) {
		DocumentClassProtection docProtectConnection = new DocumentClassProtection();
		docProtectConnection.setLogicalConnection(dto.getLogicalConnection());
		DocumentClassProtectionPk docProtectConnectionPk = new DocumentClassProtectionPk();
		// The DTO exposes the group flag through a boolean-style getter.
		docProtectConnectionPk.setIsGroup(dto.isGroup());
		docProtectConnectionPk.setResourceId(dto.getResourceId());
		docProtectConnection.setPk(docProtectConnectionPk);
		return docProtectConnection;
	}

}
